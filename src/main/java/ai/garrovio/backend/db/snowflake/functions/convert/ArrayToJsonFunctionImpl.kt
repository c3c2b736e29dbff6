/*
 * Converts an array to JSON for Snowflake by emitting no conversion call at all. Only the first
 * parameter's expression is used, and any extra parameters are ignored.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ArrayToJsonFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        return params[0].expression // the array expression is returned as is
    }
}
