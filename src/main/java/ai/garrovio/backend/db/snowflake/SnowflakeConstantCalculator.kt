package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.expressions.ConstantCalculator
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal

/**
 * Constants of Snowflake expressions: literal values, and the Snowflake format and the UDF parse
 * template of each language date-time format.
 */
object SnowflakeConstantCalculator : ConstantCalculator {
    /**
     * Only a Literal counts as a constant. Any other expression yields null, and so does a literal
     * that holds null.
     */
    override fun constantValue(expression: Expression): Any? = (expression as? Literal)?.value

    override fun realFormat(format: String): String? = SnowflakeDataTypeProvider.formatMap[format]

    /**
     * Null for a format that is not a key of formatMap; otherwise the first of its rewritten parse
     * templates.
     */
    override fun template(format: String): String? = format.takeIf { it in SnowflakeDataTypeProvider.formatMap }?.let { formatTemplates(it).first() }
}

/** The parse templates of a date, time or date-time format: its date part and its time part rewritten. */
internal fun formatTemplates(format: String): List<String> =
    SnowflakeDataTypeProvider.transformDateFormat(format).flatMap { SnowflakeDataTypeProvider.transformTimeFormat(it) }
