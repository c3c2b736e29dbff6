/*
 * Builds the Snowflake array aggregate by wrapping the shared array aggregation in a within-group
 * clause. That clause holds the ordering expressions passed after the first parameter.
 */
package ai.garrovio.backend.db.snowflake.functions.aggregate

import ai.garrovio.backend.db.common.functions.aggregate.ArrayCommonFunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ExpressionWithinGroup
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ArrayFunctionImpl : ArrayCommonFunctionImpl(SnowflakeFunctionProvider) {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The first parameter is skipped, and only later OrderByExpr entries are kept, so [x, o1,
        // y] yields [o1].
        val order = params.drop(1).map { it.expression }.filterIsInstance<OrderByExpr>()
        return ExpressionWithinGroup(super.build(params, flowSettings), order)
    }
}
