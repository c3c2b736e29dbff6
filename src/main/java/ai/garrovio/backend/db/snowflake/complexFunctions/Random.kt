/*
 * Emits a Snowflake expression that draws a uniform random float between 0 and 1 on each
 * evaluation.
 */
package ai.garrovio.backend.db.snowflake.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.ComplexExpression
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

/**
 * Uniformly distributed random float between 0 and 1.
 **/
class Random : Expression(), ComplexExpression {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"uniform(0::float, 1::float, random())"
        }
    }

    /**
     * Any two Random instances compare equal, even though each evaluation yields a different
     * value.
     */
    override fun equalTo(other: Any?): Boolean = other is Random || super.equalTo(other)
}
