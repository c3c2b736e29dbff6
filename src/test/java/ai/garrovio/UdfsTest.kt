/*
 * Calls each UDF handler by name through reflection, with SQL-style arguments where null stands
 * for an absent value, and checks the returned arrays, timestamps and dates.
 */
package ai.garrovio

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.URLClassLoader
import java.sql.Date
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDate

/** The UDF handlers, loaded from the built udf jar (not the test classpath) as Snowflake would. */
class UdfsTest {
    /**
     * The parent is the platform loader, so only the jar's own classes and the JDK are visible to
     * it; a missing jar resource fails on !! when the test class is built.
     */
    private val udfs = URLClassLoader(
        arrayOf(javaClass.classLoader.getResource("udf/snowflake/udf-0.1.0.jar")!!), ClassLoader.getPlatformClassLoader()
    ).loadClass("ai.garrovio.Udfs")

    /**
     * single() needs exactly one public method with that name, so an overload would break every
     * call; invoke(null) works only for static methods.
     */
    private fun call(name: String, vararg args: Any?): Any? = udfs.methods.single { it.name == name }.invoke(null, *args)

    @Test
    fun regexpSplit() {
        // A null third argument makes the split ignore case, so X splits as well, and limit 0
        // keeps the trailing empty piece; true makes it case-sensitive, and limit 2 stops after
        // two pieces.
        assertArrayEquals(arrayOf("a", "b", "c", ""), call("regexp_split", "aXbxc,", "x|,", null, 0) as Array<*>)
        assertArrayEquals(arrayOf("aXb", "c"), call("regexp_split", "aXbxc", "x", true, null) as Array<*>)
        assertArrayEquals(arrayOf("a", "bxc"), call("regexp_split", "aXbxc", "x", false, 2) as Array<*>)
    }

    @Test
    fun regexpMatches() {
        assertArrayEquals(arrayOf("a1", "B22"), call("regexp_matches", "a1 B22", "[a-c]\\d+", false) as Array<*>)
        assertArrayEquals(arrayOf("a1"), call("regexp_matches", "a1 B22", "[a-c]\\d+", true) as Array<*>)
        assertNull(call("regexp_matches", null, "a", false))
    }

    @Test
    fun parseDateTime() {
        fun parse(text: String, template: String) = (call("parseDateTime", text, template, "Europe/Paris") as Timestamp).toInstant()
        assertEquals(Instant.parse("2024-07-05T10:20:30Z"), parse("2024-07-05 10:20:30 +00:00", "yyyy-MM-dd HH:mm:ss HM~TZ"))
        // With no offset in the template, the text is read in the given zone: Paris is +02:00 in
        // July, so 10:20:30 local is 08:20:30Z.
        assertEquals(Instant.parse("2024-07-05T08:20:30Z"), parse("2024-07-05 10:20:30", "yyyy-MM-dd HH:mm:ss"))
        assertEquals(Instant.parse("2024-03-05T12:02:00Z"), parse("MARCH 05, 2024 01:02 pm", "LLLL dd, yyyy hh:mm a"))
        assertEquals(Instant.parse("2024-03-04T23:00:00Z"), parse("05 mar 2024", "dd LLL yyyy"))
    }

    @Test
    fun parseDate() {
        assertEquals(LocalDate.of(2024, 3, 5), (call("parseDate", "2024-03-05", "yyyy-MM-dd", null) as Date).toLocalDate())
        assertNull(call("parseDate", "2024/03/05", "yyyy-MM-dd", null))
    }
}
