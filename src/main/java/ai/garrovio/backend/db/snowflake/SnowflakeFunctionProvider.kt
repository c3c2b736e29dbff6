/*
 * Builds Snowflake SQL for the function implementations. Plain functions go through the inherited
 * call, which wraps a name and its arguments in a SqlFunction. Random, regexpCheck, expandArrays
 * and unnestArrayLiteral are handed to dedicated expression and query classes. Names that differ
 * between dialects come from SnowflakeNamespace, and fixed Snowflake names are written inline. The
 * two escape methods work out constant arguments while the SQL is built and emit SQL calls for
 * anything else.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.quoteIdentifier
import ai.garrovio.backend.db.snowflake.complexFunctions.ExpandArrays
import ai.garrovio.backend.db.snowflake.complexFunctions.Random
import ai.garrovio.backend.db.snowflake.complexFunctions.RegexpCheck
import ai.garrovio.backend.db.snowflake.complexFunctions.UnnestArrayLiteral
import ai.garrovio.types.graph.expression.FieldType

/**
 * Snowflake's SQL for the operations the functions need. The Java UDFs (regexp_split,
 * regexp_matches, parseDateTime, parseDate) are called in the flow's system schema.
 */
object SnowflakeFunctionProvider : FunctionProvider() {
    /**
     * Supplies the names used by the inherited jsonArray and jsonExtractStructure as well as by
     * the calls below.
     */
    override val namespace = SnowflakeNamespace

    /**
     * Replaces the base call of namespace.random with the Random expression class.
     */
    override fun random(): Expression = Random()

    override fun regexpCheck(input: Expression, pattern: String): Expression = RegexpCheck(input, pattern)

    /**
     * Returns the ExpandArrays query with the arguments unchanged.
     */
    override fun expandArrays(insertColumns: List<Column>, arraysToExpand: List<Pair<Int, FieldType>>, sourceTable: Table?, selectColumns: List<Expression>): Query =
        ExpandArrays(insertColumns, arraysToExpand, sourceTable, selectColumns)

    override fun unnestArrayLiteral(insertColumns: List<Column>, arrayToUnnest: Expression, targetType: FieldType, additionalSelectedColumns: List<Expression>): Query =
        UnnestArrayLiteral(insertColumns, arrayToUnnest, targetType, additionalSelectedColumns)

    /**
     * Truncates to the given number of digits, for example TRUNC(3.789, 2) gives 3.78.
     */
    fun trunc(value: Expression, digits: Expression): Expression = call("TRUNC", value, digits)

    /** The number of matches of pattern from the first character on, with the regexp parameters flag. */
    fun countMatches(input: Expression, pattern: Expression, flag: Expression): Expression = call("REGEXP_COUNT", input, pattern, longLiteral(1), flag)

    /**
     * Unlike regexpMatches, this converts the flag with isCaseSensitiveExpression, so regexp_like
     * receives what that extension builds rather than the raw flag.
     */
    fun regexpLike(input: Expression, pattern: Expression, isCaseSensitive: Expression): Expression =
        call(namespace.regexp_like, input, pattern, isCaseSensitive.isCaseSensitiveExpression())

    /**
     * Passes isCaseSensitive to the UDF unchanged.
     */
    override fun regexpMatches(input: Expression, pattern: Expression, isCaseSensitive: Expression, flowSettingsSystemSchema: String): Expression =
        call(udf(flowSettingsSystemSchema, namespace.regexp_matches), input, pattern, isCaseSensitive)

    /**
     * Arguments go to the UDF in the order input, delimiter, isCaseSensitive, maxNumberOfChunks,
     * and SubstringRegexpDelimiterFunctionImpl passes 0 as the last.
     */
    override fun regexpSplit(input: Expression, delimiter: Expression, isCaseSensitive: Expression, maxNumberOfChunks: Expression, flowSettingsSystemSchema: String): Expression =
        call(udf(flowSettingsSystemSchema, namespace.regexp_split), input, delimiter, isCaseSensitive, maxNumberOfChunks)

    /**
     * Passes all six arguments through in order, so callers build position, occurrence and
     * parameters themselves.
     */
    override fun regexpReplace(input: Expression, pattern: Expression, replacement: Expression, position: Expression, occurrence: Expression, parameters: Expression): Expression =
        call(namespace.regexp_replace, input, pattern, replacement, position, occurrence, parameters)

    /**
     * The unit comes before the input in the argument list.
     */
    fun dateTrunc(units: Expression, input: Expression): Expression = call(namespace.date_trunc, units, input)

    /** NULL for text that is not a number. */
    fun tryToFloat(value: Expression): Expression = call("TRY_TO_DOUBLE", value)

    /**
     * GET counts from 0, so the 0-based index of the base contract is passed without shifting.
     */
    override fun arrayElement(array: Expression, index: Expression): Expression = call("GET", array, index)

    override fun arrayAgg(value: Expression): Expression = call(namespace.json_agg, value)

    /**
     * The delimiter is plain text here; regex delimiters go through regexpSplit.
     */
    override fun split(input: Expression, delimiter: Expression): Expression = call("SPLIT", input, delimiter)

    /** A constant is escaped here; other text by regexp_replace, a backslash put before each special character. */
    override fun regexpEscape(value: Expression): Expression = (value as? Literal)?.value?.let { Literal(regexSpecial.replace(it.toString(), "\\\\$0")) }
        ?: call(namespace.regexp_replace, value, Literal("([.^$|?*+(){}\\[\\]\\\\])"), Literal("\\\\\\1"))

    /**
     * Doubles every backslash so it cannot begin a group reference in replacement text, for
     * example a\1 becomes a\\1. A Literal whose value is null falls through to the REPLACE call.
     */
    override fun replacementEscape(value: Expression): Expression = (value as? Literal)?.value?.let { Literal(it.toString().replace("\\", "\\\\")) }
        ?: call("REPLACE", value, Literal("\\"), Literal("\\\\"))

    /**
     * With fromJsonText the text is first parsed by TRY_PARSE_JSON, which gives NULL for text that
     * is not JSON; otherwise the value goes to TO_ARRAY as it is.
     */
    override fun toArray(value: Expression, fromJsonText: Boolean): Expression = call("TO_ARRAY", if (fromJsonText) call("TRY_PARSE_JSON", value) else value)

    /**
     * Applies the same parsing rule as toArray.
     */
    override fun toObject(value: Expression, fromJsonText: Boolean): Expression = call("TO_OBJECT", if (fromJsonText) call("TRY_PARSE_JSON", value) else value)

    override fun toJson(value: Expression): Expression = call("TO_JSON", value)

    override fun currentTimestamp(): Expression = call("CURRENT_TIMESTAMP")

    override fun currentDate(): Expression = call("CURRENT_DATE")

    /**
     * The UDF name parseDate is written inline, while parseDateTime takes its name from the
     * namespace.
     */
    override fun parseDate(value: Expression, template: Expression, location: Expression, flowSettingsSystemSchema: String): Expression =
        call(udf(flowSettingsSystemSchema, "parseDate"), value, template, location)

    override fun parseDateTime(value: Expression, template: Expression, location: Expression, flowSettingsSystemSchema: String): Expression =
        call(udf(flowSettingsSystemSchema, namespace.parse_datetime), value, template, location)

    /**
     * This is the same character set as the SQL pattern in regexpEscape, so constant and run-time
     * escaping agree: a.b becomes a\.b.
     */
    private val regexSpecial = Regex("""[.^$|?*+(){}\[\]\\]""")

    /**
     * Only the schema is quoted; the function name is appended as given.
     */
    private fun udf(schema: String, name: String) = quoteIdentifier(schema) + "." + name
}
