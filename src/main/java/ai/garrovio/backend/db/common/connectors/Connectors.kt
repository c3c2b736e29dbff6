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

    /** A new connection with its database context and UDFs set up; the caller closes it. */
    fun openConnection(catalog: String?, schema: String?): JdbcConnection {
        val connection = JdbcConnection(db.fetchMetaConnection())
        try {
            setupDatabaseContext(connection, catalog, schema)
            setupUdfs(connection.connection, schema.orEmpty(), catalog)
        } catch (e: Exception) {
            connection.close()
            throw e
        }
        return connection
    }
}
