/*
 * Runs the connect command and the UDF setup against SnowflakeStandIn, then inspects its stage
 * folder on disk and its function catalog. This shows which files were uploaded and which
 * functions were created, replaced or left alone.
 */
package ai.garrovio.backend

import ai.garrovio.backend.db.snowflake.setupSnowflakeUdfs
import ai.garrovio.backend.db.snowflake.udfAlreadyInstalledCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ConnectorSetupTest : StandInFixture() {
    private val udfDir by lazy { standIn.stageDir.resolve("garrovio/udf") }
    private fun stage() = Files.list(udfDir).use { files -> files.map { it.fileName.toString() }.sorted().toList() }
    private fun functions() = query("select FUNCTION_NAME, FUNCTION_CATALOG, FUNCTION_SCHEMA, HANDLER from STANDIN_CATALOG.FUNCTIONS order by 1")

    /**
     * The installed-UDF cache lives for the whole process, so it is cleared before each test;
     * otherwise an earlier test would make setup skip its work.
     */
    @BeforeEach
    fun clearCache() = udfAlreadyInstalledCache.clear()

    @Test
    fun `connect sets the context and installs the UDF files and functions in the system schema`() {
        assertEquals("connected to SALES.PUBLIC", runCommand(listOf("connect"), meta(), lifetime))
        // The jar is staged under a .gz name, and zoneinfo.zip under its own name.
        assertEquals(listOf("udf-0.1.0.jar.gz", "zoneinfo.zip"), stage())
        assertEquals(
            listOf("parseDate", "parseDateTime", "regexp_matches", "regexp_split").map { listOf(it.uppercase(), "SALES", "SALES_userdata", "ai.garrovio.Udfs.$it") },
            functions(),
        )
    }

    @Test
    fun `a second setup in the same process does nothing`() {
        runCommand(listOf("connect"), meta(), lifetime)
        // Deleting a staged file shows that the second run uploads nothing: the cache alone stops
        // it.
        Files.delete(udfDir.resolve("zoneinfo.zip"))
        runCommand(listOf("connect"), meta(), lifetime)
        assertEquals(listOf("udf-0.1.0.jar.gz"), stage())
    }

    @Test
    fun `an older jar is replaced and only functions not importing the current jar are created again`() {
        runCommand(listOf("connect"), meta(), lifetime)
        Files.write(udfDir.resolve("udf-0.0.9.jar.gz"), byteArrayOf(1))
        Files.delete(udfDir.resolve("udf-0.1.0.jar.gz"))
        // PARSEDATE keeps its imports, so it still points at the current jar and must not be
        // recreated. REGEXP_SPLIT is made to import the old jar, so it must come back with its
        // real handler.
        query("update STANDIN_CATALOG.FUNCTIONS set HANDLER = 'kept' where FUNCTION_NAME = 'PARSEDATE'")
        query("update STANDIN_CATALOG.FUNCTIONS set HANDLER = 'old', IMPORTS = '[@~/garrovio/udf/udf-0.0.9.jar]' where FUNCTION_NAME = 'REGEXP_SPLIT'")
        // Without this clear, the third connect would do nothing.
        udfAlreadyInstalledCache.clear()
        runCommand(listOf("connect"), meta(), lifetime)
        assertEquals(listOf("udf-0.1.0.jar.gz", "zoneinfo.zip"), stage())
        val handlers = functions().associate { it[0] to it[3] }
        assertEquals("kept", handlers["PARSEDATE"])
        assertEquals("ai.garrovio.Udfs.regexp_split", handlers["REGEXP_SPLIT"])
    }

    @Test
    fun `with no database nothing is installed, with an empty current one the functions go to the schema alone`() {
        val noDatabase = meta().let { it.copy(params = it.params - "database") }
        // A null database makes setup return before it touches the stage or the cache.
        connectorDatabase(noDatabase, lifetime).fetchMetaConnection().use { setupSnowflakeUdfs(it, "S", null) }
        assertTrue(udfAlreadyInstalledCache.isEmpty())
        assertTrue(Files.notExists(udfDir))
        connectorDatabase(noDatabase, lifetime).fetchMetaConnection().use {
            it.createStatement().execute("USE DATABASE \"\"")
            setupSnowflakeUdfs(it, "S", "")
        }
        assertEquals(4L, query("select count(*) from STANDIN_CATALOG.FUNCTIONS where FUNCTION_SCHEMA = 'S'").single().single())
        assertEquals(1, udfAlreadyInstalledCache.size)
    }
}
