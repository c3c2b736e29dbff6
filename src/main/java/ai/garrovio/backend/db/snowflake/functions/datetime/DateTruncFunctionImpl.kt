/*
 * Builds a Snowflake truncation expression by passing two params to
 * SnowflakeFunctionProvider.dateTrunc in reversed order.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object DateTruncFunctionImpl : FunctionImplBase {
    /**
     * Needs at least two params: index 1 becomes units and index 0 becomes input. Swapping them
     * would make dateTrunc use the value as the unit.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        SnowflakeFunctionProvider.dateTrunc(
            units = params[1].expression, input = params[0].expression
        )
}
