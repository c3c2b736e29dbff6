package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.SqlFunction
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.types.graph.expression.FieldType

/**
 * Builds the dialect's SQL for the operations the function implementations need.
 */
abstract class FunctionProvider {
    /**
     * The dialect's names for the functions that differ by vendor; random, jsonArray and
     * jsonExtractStructure build their calls from these names.
     */
    abstract val namespace: Namespace

    /** A call of a plain SQL function. */
    fun call(name: String, vararg args: Expression): Expression = SqlFunction(name, args.toList())

    /**
     * Open so that a dialect can build a random value some other way than a plain call by name;
     * Snowflake returns its own expression.
     */
    open fun random(): Expression = call(namespace.random)

    fun jsonArray(vararg items: Expression): Expression = call(namespace.json_array, *items)

    /**
     * The path is a Kotlin string, put into the SQL as a string literal, so it must be known when
     * the SQL is built and cannot come from a column.
     */
    fun jsonExtractStructure(value: Expression, path: String): Expression =
        call(namespace.json_extract_structure, value, ai.garrovio.backend.db.common.sqlBuilder.stringLiteral(path))

    /** input if the whole of it matches pattern, else NULL. */
    abstract fun regexpCheck(input: Expression, pattern: String): Expression

    /** The rows of selectColumns with each array column of arraysToExpand (1-based position, element type) spread over rows. */
    abstract fun expandArrays(insertColumns: List<Column>, arraysToExpand: List<Pair<Int, FieldType>>, sourceTable: Table?, selectColumns: List<Expression>): Query

    /** One row per element of arrayToUnnest, cast to targetType, beside additionalSelectedColumns. */
    abstract fun unnestArrayLiteral(insertColumns: List<Column>, arrayToUnnest: Expression, targetType: FieldType, additionalSelectedColumns: List<Expression>): Query

    /** The element at a 0-based index. */
    abstract fun arrayElement(array: Expression, index: Expression): Expression
    abstract fun arrayAgg(value: Expression): Expression
    abstract fun split(input: Expression, delimiter: Expression): Expression
    /**
     * flowSettingsSystemSchema is the schema of the flow's system objects; Snowflake calls its
     * regexp_split UDF there.
     */
    abstract fun regexpSplit(input: Expression, delimiter: Expression, isCaseSensitive: Expression, maxNumberOfChunks: Expression, flowSettingsSystemSchema: String): Expression
    /**
     * The case flag is passed as an expression; each dialect decides how to turn it into its own
     * matching options.
     */
    abstract fun regexpMatches(input: Expression, pattern: Expression, isCaseSensitive: Expression, flowSettingsSystemSchema: String): Expression
    /**
     * All six arguments are required here, so a caller with fewer must supply the rest itself.
     */
    abstract fun regexpReplace(input: Expression, pattern: Expression, replacement: Expression, position: Expression, occurrence: Expression, parameters: Expression): Expression

    /** A regular expression that matches the text of value literally. */
    abstract fun regexpEscape(value: Expression): Expression

    /** A replacement text that inserts the text of value literally. */
    abstract fun replacementEscape(value: Expression): Expression
    /**
     * fromJsonText: value holds JSON text that is parsed before the conversion, rather than a
     * value to convert as it is.
     */
    abstract fun toArray(value: Expression, fromJsonText: Boolean): Expression
    abstract fun toObject(value: Expression, fromJsonText: Boolean): Expression
    abstract fun currentTimestamp(): Expression
    abstract fun currentDate(): Expression
    /**
     * The template and location are SQL expressions, not constants; Snowflake passes them on
     * unchanged to a UDF in the system schema.
     */
    abstract fun parseDate(value: Expression, template: Expression, location: Expression, flowSettingsSystemSchema: String): Expression
    abstract fun parseDateTime(value: Expression, template: Expression, location: Expression, flowSettingsSystemSchema: String): Expression
    abstract fun toJson(value: Expression): Expression
}
