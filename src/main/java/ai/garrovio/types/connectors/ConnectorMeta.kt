package ai.garrovio.types.connectors

import java.net.URLEncoder

/**
 * A connector's settings as single-valued parameters: host, port, username, password, database,
 * schema, warehouse, and jdbcParams (extra JDBC URL parameters in query-string form).
 */
data class ConnectorMeta(val type: ConnectorType, val params: Map<String, String>) {
    val username: String get() = params["username"].orEmpty()
    val password: String get() = params["password"].orEmpty()
    val dbName: String get() = params["database"].orEmpty()

    fun getSingleValue(key: String): String? = params[key]

    /**
     * Adds the key or replaces its value; the original object keeps its old map.
     */
    fun withUpdatedSingleParam(key: String, value: String): ConnectorMeta = copy(params = params + (key to value))

    val snowflakeDelegate: SnowflakeDelegate get() = SnowflakeDelegate(this)

    class SnowflakeDelegate(private val meta: ConnectorMeta) {
        /**
         * jdbc:snowflake://host:port/?db=…&schema=…&warehouse=…&jdbcParams; the driver's platform
         * detection is always off, so a login contacts only the configured host.
         */
        fun connectionUrl(): String {
            // Blank values are left out, so no empty "db=" is sent. Values are URL-encoded, but
            // jdbcParams is appended as given, so it must already be in query-string form.
            // Example: database "A B" gives db=A+B.
            val query = listOf("db" to "database", "schema" to "schema", "warehouse" to "warehouse")
                .mapNotNull { (name, key) -> meta.params[key]?.takeIf { it.isNotBlank() }?.let { "$name=${URLEncoder.encode(it, Charsets.UTF_8)}" } }
                .plus(listOfNotNull(meta.params["jdbcParams"]?.takeIf { it.isNotBlank() }, "disablePlatformDetection=true"))
            // With no port parameter the URL has no port part at all.
            val port = meta.params["port"]?.let { ":$it" }.orEmpty()
            return "jdbc:snowflake://${meta.params["host"].orEmpty()}$port/?${query.joinToString("&")}"
        }
    }
}
