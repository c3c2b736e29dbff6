/*
 * Opens JDBC connections and reads query results. Database keeps the dialect and credentials and
 * opens a new DriverManager connection on each fetchMetaConnection call, running setupConnection
 * on it first. query reads every row into memory and converts temporal columns through the
 * dialect's DataTypeProvider. DatabaseFactory ties close to a Lifetime. close only sets a flag,
 * which transaction checks before starting.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.dialects.VendorDialect
import ai.garrovio.backend.db.common.sqlBuilder.quoteIdentifier
import ai.garrovio.tools.lifetime.Lifetime
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types
import java.util.Properties

object IdentifierManager {
    /**
     * Always quotes with double quotes, doubling any quote inside.
     */
    fun quote(name: String): String = quoteIdentifier(name)

    /** Quotes name unless it is quoted already. */
    fun quoteIfPossible(name: String): String = if (name.length > 1 && name.startsWith('"') && name.endsWith('"')) name else quote(name)
}

/**
 * A database reached through its JDBC URL; every connection is opened on demand and set up by
 * setupConnection.
 */
class Database(
    val dialect: VendorDialect,
    private val url: String,
    private val username: String,
    private val password: String,
    private val setupConnection: (Connection) -> Unit,
) {
    /**
     * The same singleton for every Database.
     */
    val identifierManager = IdentifierManager

    /**
     * Volatile so a close from the lifetime's termination thread is seen by threads that start
     * transactions.
     */
    @Volatile
    var isClosed = false
        private set

    /**
     * Only the column name is quoted; columns are never qualified by table.
     */
    fun identity(column: Column): String = identifierManager.quote(column.name)

    /** A new connection, which the caller closes. */
    fun fetchMetaConnection(): Connection {
        // Credentials are passed as the standard user and password connection properties.
        val properties = Properties().apply {
            setProperty("user", username)
            setProperty("password", password)
        }
        // No pooling: each call opens a new physical connection, and setupConnection runs before
        // the caller gets it.
        return DriverManager.getConnection(url, properties).also(setupConnection)
    }

    fun close() {
        // Only marks the database closed. Connections already handed out stay open, and query and
        // fetchMetaConnection don't check the flag.
        isClosed = true
    }

    /**
     * The rows of a query, timestamps, times and dates read through the dialect's data type
     * provider.
     */
    fun query(sql: String): List<List<Any?>> = fetchMetaConnection().use { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { rs ->
                buildList {
                    // JDBC columns are 1-based. The whole result is held in memory, one inner list
                    // per row in column order.
                    while (rs.next()) add((1..rs.metaData.columnCount).map { readValue(rs, it) })
                }
            }
        }
    }

    /**
     * Chooses the conversion by the column's JDBC type.
     */
    private fun readValue(rs: ResultSet, index: Int): Any? {
        val types = dialect.dataTypeProvider
        return when (rs.metaData.getColumnType(index)) {
            // Timestamps are read by the dialect and turned into ZonedDateTime without flow
            // settings; SQL NULL stays null.
            Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> types.readDt(rs, index)?.let { types.dtValueFromDB(it) }
            // Times come back as the dialect reads them, with no further conversion.
            Types.TIME, Types.TIME_WITH_TIMEZONE -> types.readTime(rs, index)
            // getDate gives null for SQL NULL, so NULL dates stay null.
            Types.DATE -> rs.getDate(index)?.let { types.dateValueFromDB(it) }
            else -> rs.getObject(index)
        }
    }
}

/**
 * Entry point that creates a Database tied to a lifetime.
 */
object DatabaseFactory {
    /** A database on url; it is closed when lifetime terminates. */
    fun connect(
        lifetime: Lifetime,
        dialect: VendorDialect,
        url: String,
        username: String,
        password: String,
        setupConnection: (Connection) -> Unit,
    ): Database = Database(dialect, url, username, password, setupConnection).also { lifetime.onTerminationIfAlive(it::close) }
}

/**
 * close is delegated to the wrapped connection, so closing this wrapper closes the JDBC
 * connection.
 */
class JdbcConnection(val connection: Connection) : AutoCloseable by connection {
    fun prepareStatement(sql: String, returnKeys: Boolean): PreparedStatement =
        if (returnKeys) connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) else connection.prepareStatement(sql)
}
