/*
 * Builds a Snowflake truncation expression by passing the first param as the value and the second
 * as digits to SnowflakeFunctionProvider.trunc.
 */
package ai.garrovio.backend.db.snowflake.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object TruncFunctionImpl : FunctionImplBase {
    /**
     * Needs at least two params or the indexing throws. Only the expressions are used, so their
     * types are dropped, and no null guard is added.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val param = params[0].expression
        val digits = params[1].expression
        return SnowflakeFunctionProvider.trunc(param, digits)
    }
}
