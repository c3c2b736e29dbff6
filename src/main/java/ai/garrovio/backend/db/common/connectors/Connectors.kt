package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.JdbcConnection
import ai.garrovio.types.connectors.ConnectorMeta
import java.sql.Connection

/**
 * The database where the back end keeps its own tables for a connector.
 */
interface ExecutionDB {
    val connectorMeta: ConnectorMeta
    val expressionCompiler: ExpressionCompiler
    val batchSQLExecution: Boolean
    val db: Database

    /** Creates the tables that are missing and fills them. */
    suspend fun createTablesOrUpdate()
    fun manualDrop()
    fun dropAll()
}

/**
 * A connector to a user's database.
 */
abstract class ConnectorImpl(val db: Database, val connectorMeta: ConnectorMeta, val expressionCompiler: ExpressionCompiler) {
    abstract val batchSQLExecution: Boolean

    abstract fun setupDatabaseContext(connection: JdbcConnection, catalog: String?, schema: String?)

    abstract fun setupUdfs(connection: Connection, schemaName: String, catalogName: String?)

    /**
     * A new connection with catalog and schema as its database context and the UDFs installed in
     * systemSchema (the flow's, where compiled calls look for them) of that catalog; the caller closes it.
     */
    fun openConnection(catalog: String?, schema: String?, systemSchema: String): JdbcConnection {
        // Every call takes a new connection. The caller owns it once it is returned.
        val connection = JdbcConnection(db.fetchMetaConnection())
        try {
            // The UDFs go first: creating their schema makes it the session's current one.
            setupUdfs(connection.connection, systemSchema, catalog)
            // This step comes after the UDFs, so the requested schema, not the system schema, is
            // current when the connection is returned.
            setupDatabaseContext(connection, catalog, schema)
        } catch (e: Exception) {
            // A failed setup closes the connection and rethrows the same exception.
            connection.close()
            throw e
        }
        return connection
    }
}
