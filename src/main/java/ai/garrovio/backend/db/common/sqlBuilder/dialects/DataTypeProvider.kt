package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.math.BigDecimal
import java.sql.ResultSet
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetTime
import java.time.ZonedDateTime
import java.util.UUID

/**
 * A dialect's column types, literals, value conversions and date-time formats.
 */
abstract class DataTypeProvider {
    /** Characters escaped in a string value's literal, with their escapes. */
    abstract val charsToEscapeInString: Map<Char, String>

    /** The escape of the quote, the only one in SQL string text. */
    abstract val singleCharToEscape: Pair<String, String>
    open val blobAsStream: Boolean = false

    /** The language's date-time formats mapped to the dialect's own. */
    abstract val formatMap: Map<String, String>

    abstract fun jsonToDb(obj: Any?): Any?
    abstract fun arrayToDb(arr: Any?): Any?
    abstract fun arrayType(): String
    abstract fun jsonType(): String
    abstract fun byteType(): String
    abstract fun integerType(): String
    abstract fun longType(): String
    abstract fun floatType(): String
    abstract fun doubleType(): String
    abstract fun integerAutoincType(): String
    abstract fun longAutoincType(): String
    abstract fun uuidType(): String
    abstract fun varcharType(colLength: Int): String
    abstract fun binaryType(): String
    abstract fun binaryType(length: Int): String
    abstract fun blobType(): String
    abstract fun uuidToDB(value: UUID): Any
    abstract fun timeType(): String
    abstract fun ubyteType(): String
    /**
     * These defaults can be overridden by a dialect.
     */
    open fun booleanType(): String = "BOOLEAN"
    open fun dateType(): String = "DATE"
    open fun dateTimeType(): String = "TIMESTAMP"

    abstract fun readDt(rs: ResultSet, index: Int): LocalDateTime?
    abstract fun readTime(rs: ResultSet, index: Int): OffsetTime?
    abstract fun dtValueFromDB(value: Any, flowSettings: FlowSettings? = null): ZonedDateTime
    abstract fun dateValueFromDB(value: Any, flowSettings: FlowSettings? = null): LocalDate
    abstract fun timeValueFromDB(value: Any, flowSettings: FlowSettings? = null): OffsetTime

    /** The parse templates of a language date format. */
    abstract fun transformDateFormat(dateFormat: String): List<String>

    /** The parse templates of a language time format. */
    abstract fun transformTimeFormat(timeFormat: String): List<String>

    /**
     * A value's literal: a string is quoted with every character of [charsToEscapeInString]
     * escaped, or, as SQL string text, with only [singleCharToEscape] applied.
     */
    fun literalToSql(value: Any?, sqlText: Boolean = false): String = when (value) {
        // NULL is written the same way in both modes.
        null -> "NULL"
        is Boolean -> if (value) "TRUE" else "FALSE"
        is Number -> if (value is BigDecimal) value.toPlainString() else value.toString()
        else -> "'" + if (sqlText) {
            // Only the quote is replaced; with the pair quote → two quotes, a'b becomes 'a''b'.
            value.toString().replace(singleCharToEscape.first, singleCharToEscape.second)
        } else {
            // Each character is replaced by its escape if it has one, and kept otherwise.
            value.toString().map { charsToEscapeInString[it] ?: it.toString() }.joinToString("")
        } + "'"
    }

    /**
     * Only a Literal can be a default; anything else throws.
     */
    fun processForDefaultValue(e: Expression): String =
        (e as? Literal)?.let { literalToSql(it.value) } ?: error("Not a constant default: $e")

    /** Whether text is one well-formed JSON value. */
    fun isJSONValid(text: String): Boolean = runCatching {
        // Only whitespace may follow the value. Any exception while scanning (an index out of
        // range, a failed require, a failed match) means invalid; for example "" and "[1] x" are
        // both false.
        val end = JsonCheck(text).value(0)
        text.substring(end).isBlank()
    }.getOrDefault(false)

    private class JsonCheck(val s: String) {
        // Returns s.length when only whitespace remains, so the next s[i] throws.
        private fun ws(i: Int): Int = (i until s.length).firstOrNull { !s[it].isWhitespace() } ?: s.length

        /** Index after the value starting at or after i; throws when there is none. */
        fun value(start: Int): Int {
            val i = ws(start)
            // Object keys must be strings followed by ':'.
            return when (s[i]) {
                '{' -> items(i, '}') { j -> value(expect(str(ws(j)), ':')) }
                '[' -> items(i, ']') { j -> value(j) }
                '"' -> str(i)
                else -> Regex("""-?\d+(\.\d+)?([eE][+-]?\d+)?|true|false|null""").matchAt(s, i)!!.range.last + 1
            }
        }

        private fun items(open: Int, close: Char, item: (Int) -> Int): Int {
            // An empty container closes straight after whitespace.
            if (s[ws(open + 1)] == close) return ws(open + 1) + 1
            var i = open
            // The first item starts after the opening bracket, and each later one after a comma;
            // the loop stops at the first non-comma.
            do i = ws(item(i + 1)) while (s[i] == ',')
            return expect(i, close)
        }

        // Any character may follow a backslash.
        private fun str(i: Int): Int = Regex(""""([^"\\]|\\.)*"""").matchAt(s, i)!!.range.last + 1

        // Skips whitespace, requires c there, and returns the index after it.
        private fun expect(i: Int, c: Char): Int = ws(i).also { require(s[it] == c) } + 1
    }
}
