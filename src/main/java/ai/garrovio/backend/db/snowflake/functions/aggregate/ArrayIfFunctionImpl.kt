/*
 * Builds the Snowflake conditional array aggregate by wrapping the shared filtered aggregation in
 * a within-group clause of ordering expressions. The filtered aggregation is constructed with the
 * plain array implementation.
 */
package ai.garrovio.backend.db.snowflake.functions.aggregate

import ai.garrovio.backend.db.common.functions.aggregate.AggregationWithFilterImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ExpressionWithinGroup
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ArrayIfFunctionImpl : AggregationWithFilterImplBase(ArrayFunctionImpl) {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The first two parameters are skipped here, unlike the plain array form, so [x, cond, o1]
        // yields [o1].
        val order = params.drop(2).map { it.expression }.filterIsInstance<OrderByExpr>()
        return ExpressionWithinGroup(super.build(params, flowSettings), order)
    }
}
