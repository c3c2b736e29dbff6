/*
 * Wraps an expression in a Snowflake REGEXP_SUBSTR call with a full-match pattern, supporting
 * copying and structural comparison.
 */
package ai.garrovio.backend.db.snowflake.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder

class RegexpCheck(
        val input: Expression,
        pattern: String
) : Expression() {
    /**
     * REGEXP_SUBSTR returns NULL when nothing matches, so the result may be null.
     */
    override val nullable: Boolean = true

    val pattern: String
    init {
        // Anchors the pattern unless it is already of the form ^(...)$. For example, a|b becomes
        // ^(a|b)$. Passing an already wrapped pattern in again therefore leaves it unchanged.
        this.pattern = if (pattern.matches(Regex("""\^\((.*)\)\$"""))) pattern else """^($pattern)$"""
        // Compiles the constructor argument only to reject invalid syntax at construction time;
        // the compiled Regex is discarded.
        pattern.toRegex()
    }

    override fun toQueryBuilder(queryBuilder: QueryBuilder) {
        queryBuilder {
            +"(REGEXP_SUBSTR("
            +input
            +","
            +"'${pattern.replace("'", "''")}'"
            +"))"
        }
    }

    override fun copyWith(transformer: (Expression) -> Expression): Expression =
            RegexpCheck(transformer(input), pattern)

    override fun equalTo(other: Any?): Boolean =
        other is RegexpCheck && input.equalTo(other.input)
                && this.pattern == other.pattern || super.equalTo(other)

    override fun toString(): String = "RegexpCheck($input, '${pattern}')"
}
