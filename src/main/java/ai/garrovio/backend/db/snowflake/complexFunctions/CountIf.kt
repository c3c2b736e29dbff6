/*
 * Builds a Snowflake COUNT_IF aggregate from the condition expression and supports copying and
 * structural comparison. The emitted SQL contains only the condition, while column takes part in
 * copying and equality.
 */
package ai.garrovio.backend.db.snowflake.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class CountIf(
        val column: Expression?,
        val condition: Expression,
) : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"COUNT_IF("
            +condition
            +")"
        }
    }

    /**
     * Both column and condition go through the transformer.
     */
    override fun copyWith(transformer: (Expression) -> Expression): Expression {
        return CountIf(
                column?.let(transformer),
                transformer(condition)
        )
    }

    /**
     * A null column matches only another null column; if the fields differ, the result falls back
     * to the parent's equalTo.
     */
    override fun equalTo(other: Any?): Boolean =
        other is CountIf && (column?.equalTo(other.column) ?: (other.column == null))
                && condition.equalTo(other.condition) || super.equalTo(other)
}
