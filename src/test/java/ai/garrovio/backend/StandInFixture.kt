/*
 * Gathers per-test connector settings aimed at the local server, a query helper that goes through
 * the connector database, and teardown of both.
 */
package ai.garrovio.backend

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import stubs.snowflake.SnowflakeStandIn
import java.nio.file.Path

/** Starts the Snowflake stand-in on a free loopback port for each test. */
abstract class StandInFixture {
    @TempDir
    lateinit var dir: Path
    /**
     * The value is lazy so that the server starts only after JUnit has injected dir; port 0 lets
     * the system choose the port.
     */
    val standIn by lazy { SnowflakeStandIn(0, dir).start() }
    val lifetime = Lifetime()

    /**
     * Pairs in extra replace defaults with the same key, because the right-hand map wins in +.
     */
    fun meta(vararg extra: Pair<String, String>) = ConnectorMeta(
        ConnectorType.Snowflake,
        mapOf(
            "host" to "localhost", "port" to "${standIn.port}", "username" to "u", "password" to "p",
            "database" to "SALES", "schema" to "PUBLIC", "warehouse" to "WH", "jdbcParams" to "ssl=off&account=standin",
        ) + extra,
    )

    fun query(sql: String) = connectorDatabase(meta(), lifetime).query(sql)

    @AfterEach
    fun stop() {
        lifetime.terminate()
        standIn.close()
    }
}
