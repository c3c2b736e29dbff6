/*
 * Turns generic column types, string escapes and date/time format patterns into Snowflake SQL
 * forms, and turns JDBC result values back into java.time types. The format table is built once
 * when the object is initialized. readDt picks a conversion from the column's type name, and
 * readTime hands non-null objects to timeValueFromDB. The value converters attach or shift to a
 * UTC offset and raise an error for any value class they do not handle.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.tools.datetime.Formats
import ai.garrovio.types.graph.settings.flow.FlowSettings
import net.snowflake.client.jdbc.SnowflakeTimeWithTimezone
import java.sql.ResultSet
import java.sql.Time
import java.sql.Timestamp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.HashMap
import java.util.UUID

internal object SnowflakeDataTypeProvider : DataTypeProvider()
{

    /**
     * Single quotes are doubled, and a backslash becomes two backslashes because the raw string
     * holds two.
     */
    private val DEFAULT_ESCAPES: Map<Char, String> = mapOf(
        '\'' to "''",
        '\\' to """\\""" // c style escapes
    )

    override val charsToEscapeInString = DEFAULT_ESCAPES

    /**
     * mapOf keeps insertion order, so first() is the quote pair, giving "'" to "''".
     */
    override val singleCharToEscape = DEFAULT_ESCAPES.entries.map { it.key.toString() to it.value }.first()

    override val blobAsStream: Boolean = true

    /**
     * Keys are the application's format strings and values are Snowflake patterns, so a lookup
     * translates a user format directly.
     */
    override val formatMap: Map<String, String> = run {

        val dateFormats = Formats.dateFormats.associateWith {
            it // Y(-MM-DD)
                .replace("y", "Y")
                .replace("shortMonth", "MON")
                .replace("month", "MMMM")
                .replace("dd", "DD")
        }

        val timeFormats = Formats.timeFormats.associateWith {
            it // HH:mm:ss.(SSS) (tzOffset)
                .replace("SSS", "FF3")
                .replace("ss", "SS")
                .replace("HH", "HH24")
                .replace("hh", "HH12")
                .replace("mm", "MI")
                .replace("a", "AM")
                .replace("HTZ", "TZH")
                .replace("HMTZ", "TZH:TZM")
        }

        // With 3 date and 4 time formats the map holds 3 + 4 + 12 = 19 entries, each combined key
        // joined by one space, such as "df tf".
        HashMap<String, String>(32768, 0.9f).apply {
            putAll(dateFormats)
            putAll(timeFormats)
            // every date format combined with every time format
            putAll(
                dateFormats.flatMap { df ->
                    timeFormats.map { tf ->
                        (df.key + " " + tf.key) to (df.value + " " + tf.value)
                    }
                }.toMap()
            )
        }
    }

    /**
     * A null obj becomes the text "null" for the check but still yields null, because
     * obj?.toString() is null whatever the check returns.
     */
    override fun jsonToDb(obj: Any?): Any? {
        return if (!isJSONValid(obj.toString())) {
            null
        } else {
            obj?.toString()
        }
    }

    /**
     * Null stays null, and any other array is stored as its toString text.
     */
    override fun arrayToDb(arr: Any?): Any? {
        // serialize everything, especially strings
        return arr?.toString()
    }

    override fun arrayType() = "ARRAY"

    override fun jsonType() = "OBJECT"

    /**
     * Byte and unsigned byte both map to SMALLINT, and float and double both map to FLOAT.
     */
    override fun byteType() = "SMALLINT"
    override fun integerType() = "INTEGER"
    override fun longType() = "INT"
    override fun floatType() = "FLOAT"
    override fun doubleType() = "FLOAT"
    override fun integerAutoincType() = "SERIAL"
    override fun longAutoincType() = "BIGSERIAL"
    override fun uuidType() = "uuid"
    /**
     * colLength is ignored, so every string column is an unbounded VARCHAR.
     */
    override fun varcharType(colLength: Int) = "VARCHAR"
    override fun binaryType() = "bytea"
    override fun binaryType(length: Int) = binaryType()
    override fun blobType() = "bytea"

    /**
     * The UUID object is passed on as is, for the driver to bind.
     */
    override fun uuidToDB(value: UUID): Any = value

    override fun timeType() ="TIME"
    override fun ubyteType() = "SMALLINT"

    /**
     * A SQL NULL returns null before the metadata is read.
     */
    override fun readDt(rs: ResultSet, index: Int): LocalDateTime? {
        val timestamp = rs.getTimestamp(index) ?: return null

        return when (rs.metaData.getColumnTypeName(index)) {
            "TIMESTAMPTZ" -> {
                // Zoned kinds go through the instant, so the result is the UTC wall clock. The NTZ
                // and fallback branches use Timestamp.toLocalDateTime, which reads the fields in
                // the JVM default zone.
                LocalDateTime.ofInstant(timestamp.toInstant(), ZoneId.of("UTC"))
            }

            "TIMESTAMPLTZ" -> {
                LocalDateTime.ofInstant(timestamp.toInstant(), ZoneId.of("UTC") )
            }

            "TIMESTAMPNTZ" -> {
                timestamp.toLocalDateTime()
            }
            else -> {
                timestamp.toLocalDateTime()
            }
        }
    }

    override fun readTime(rs: ResultSet, index: Int): OffsetTime? {
        // Either way a null column yields null, and other values go to timeValueFromDB.
        return if (rs.metaData.getColumnTypeName(index) == "TIME") {
            val obj = rs.getObject(index)
            obj?.let {
                timeValueFromDB(it)
            }
        } else {
            val obj = rs.getObject(index)
            obj?.let {
                timeValueFromDB(it)
            }
        }
    }

    override fun dtValueFromDB(value: Any, flowSettings: FlowSettings?): ZonedDateTime {
        return when (value) {
            is LocalDateTime -> {
                // The local value is read as UTC wall time without any shift.
                ZonedDateTime.of(value, ZoneId.of("Z"))
            }

            is Date -> {
                // A java.sql.Date is rebuilt from its year, month and day fields as UTC midnight,
                // keeping only the calendar date through the UTC conversion.
                val correctDate = if (value is java.sql.Date) {
                    // Date.UTC takes the same 1900-based year and 0-based month that the getters
                    // return, so the fields pass through unchanged.
                    value.let {
                        // deprecated field getters and Date.UTC
                        @Suppress("DEPRECATION")
                        Date(Date.UTC(it.year, it.month, it.date, 0, 0, 0))
                    }
                } else {
                    value
                }
                // Other Date subclasses, Timestamp included, keep their instant unchanged.
                correctDate.toInstant().atZone(ZoneOffset.UTC)
            }

            else ->
            {
                error("Unexpected value of type DateTime: $value of ${value::class.qualifiedName}")
            }
        }
    }

    override fun dateValueFromDB(value: Any, flowSettings: FlowSettings?): LocalDate {
        if (value is java.sql.Date) {
            return value.toLocalDate()
        }
        error("Unexpected value of type Date: $value of ${value::class.qualifiedName}")
    }

    override fun timeValueFromDB(value: Any, flowSettings: FlowSettings?): OffsetTime {
        // Time keeps its local fields and is labelled UTC, while OffsetTime is shifted to the same
        // instant, so 10:00+02:00 becomes 08:00Z.
        return when (value) {
            is SnowflakeTimeWithTimezone -> OffsetTime.parse("${value}Z") // the text has no offset, so UTC is appended
            is Time -> OffsetTime.of(value.toLocalTime(), ZoneOffset.UTC)
            is OffsetTime -> value.withOffsetSameInstant(ZoneOffset.UTC)
            else -> {
                error("Unexpected value of type Time: $value of ${value::class.qualifiedName}")
            }
        }
    }

    /**
     * The replacements are case-sensitive, so "month" does not match inside "shortMonth", and the
     * result is a one-element list.
     */
    override fun transformDateFormat(dateFormat: String): List<String> {
        return listOf(
            dateFormat // Y(-MM-DD)
                .replace("month", "LLLL") // full month name
                .replace("shortMonth", "LLL") // short month
        )
    }

    /**
     * Every "TZ" gets a "~" prefix, so "HH:mm TZ" becomes "HH:mm ~TZ".
     */
    override fun transformTimeFormat(timeFormat: String): List<String> {
        return listOf(
            timeFormat // HH:mm:ss.(SSS) (tzOffset)
                .replace("TZ", "~TZ")
        )
    }
}
