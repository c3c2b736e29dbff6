/*
 * Checks the userdata and dropall commands, how query converts date and time values, and the retry
 * rules of transaction, all through SnowflakeStandIn.
 */
package ai.garrovio.backend

import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.snowflake.SnowflakeDataTypeProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.sql.SQLException
import java.time.LocalDate
import java.time.OffsetTime
import java.time.ZonedDateTime
import java.util.TimeZone

class UserTablesTest : StandInFixture() {
    private fun count(table: String) = query("select count(*) from \"SALES_userdata\".\"$table\"").single().single()

    @Test
    fun `userdata creates and fills the format tables once, even when the schema exists`() {
        runCommand(listOf("userdata"), meta(), lifetime)
        assertEquals(35L, count("DT_FORMAT"))
        assertEquals(35L, count("DT_FORMAT_TEMPLATE"))
        assertEquals(
            listOf(listOf("LLLL dd, yyyy HH:mm:ss HM~TZ")),
            query("select \"REAL_TEMPLATE\" from \"SALES_userdata\".\"DT_FORMAT_TEMPLATE\" where \"TEMPLATE_ID\" = 'month dd, yyyy HH:mm:ss HMTZ'"),
        )
        // A second run must leave the count at 35, so existing rows are not inserted again.
        runCommand(listOf("userdata"), meta(), lifetime)
        assertEquals(35L, count("DT_FORMAT"))
    }

    @Test
    fun `dropall drops the userdata schema`() {
        runCommand(listOf("userdata"), meta(), lifetime)
        runCommand(listOf("dropall"), meta(), lifetime)
        assertEquals(0L, query("select count(*) from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = 'SALES_userdata'").single().single())
    }

    @Test
    fun `query reads dates, times and timestamps`() {
        val row = query(
            "select cast('2024-01-02' as date), cast('03:04:05' as time), cast('2024-01-02 03:04:05' as timestamp_ntz), " +
                "cast('2024-01-02 03:04:05 +01:00' as timestamp_tz), cast('2024-01-02 03:04:05 +01:00' as timestamp_ltz), null"
        ).single()
        // Times come back as OffsetTime in UTC and NTZ as a UTC ZonedDateTime. TZ and LTZ values
        // at +01:00 become the same instant in UTC, so 03:04:05+01:00 is 02:04:05Z.
        assertEquals(
            listOf(
                LocalDate.of(2024, 1, 2), OffsetTime.parse("03:04:05Z"), ZonedDateTime.parse("2024-01-02T03:04:05Z"),
                ZonedDateTime.parse("2024-01-02T02:04:05Z"), ZonedDateTime.parse("2024-01-02T02:04:05Z"), null,
            ),
            row,
        )
        val zone = TimeZone.getDefault()
        try {
            // Date.valueOf takes local midnight, which in Tokyo is 15:00Z on the previous day, yet
            // the result must be UTC midnight. The default zone is JVM-wide, so finally restores
            // it.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            assertEquals(ZonedDateTime.parse("2024-01-02T00:00Z"), SnowflakeDataTypeProvider.dtValueFromDB(java.sql.Date.valueOf("2024-01-02")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `a failing transaction is retried, then aborts, and a closed database runs none`() {
        val db = connectorDatabase(meta(), lifetime)
        var attempts = 0
        // The first attempt fails on the missing table and the second returns ok, so by default a
        // failure is retried at least once.
        assertEquals("ok", db.transaction("Retried") { if (++attempts == 1) exec("select * from NO_SUCH_TABLE"); "ok" })
        assertEquals(2, attempts)
        attempts = 0
        // With repetitions = 3 the block runs three times, and the last SQLException escapes.
        assertThrows(SQLException::class.java) { db.transaction("Failing", repetitions = 3) { attempts++; exec("select * from NO_SUCH_TABLE") } }
        assertEquals(3, attempts)
        db.close()
        // A closed database throws IllegalStateException without running the block, so attempts
        // stays at 3.
        assertThrows(IllegalStateException::class.java) { db.transaction("Closed") { attempts++ } }
        assertEquals(3, attempts)
    }
}
