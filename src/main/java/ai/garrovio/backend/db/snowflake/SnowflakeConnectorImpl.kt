/*
 * Snowflake connector built on ConnectorImpl. It turns off batch SQL execution, switches a JDBC
 * connection to the configured warehouse and then to the requested database or schema, and hands
 * UDF installation to setupSnowflakeUdfs, which caches per schema and connection string.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ConnectorImpl
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.JdbcConnection
import ai.garrovio.types.connectors.ConnectorMeta

import io.github.oshai.kotlinlogging.KotlinLogging

import java.sql.Connection

class SnowflakeConnectorImpl(db: Database, connectorMeta: ConnectorMeta, expressionCompiler: ExpressionCompiler) : ConnectorImpl(db, connectorMeta, expressionCompiler) {
    companion object {
        private val logger = KotlinLogging.logger { }
    }

    override val batchSQLExecution = false

    /**
     * The warehouse comes from the connector's "warehouse" setting and is skipped when blank or
     * absent; unlike the context statement below, a failure here propagates to the caller.
     */
    override fun setupDatabaseContext(connection: JdbcConnection, catalog: String?, schema: String?) {
        val warehouse = connectorMeta.getSingleValue("warehouse")
        if (!warehouse.isNullOrBlank()) {
            // The warehouse name, like catalog and schema below, is quoted when possible.
            val preparedWarehouse = db.identifierManager.quoteIfPossible(warehouse)
            logger.debug { "Setting up database warehouse: `${preparedWarehouse}`" }
            val statement = "USE WAREHOUSE $preparedWarehouse"
            connection.prepareStatement(statement, false).execute()
        }

        if (!catalog.isNullOrBlank() || !schema.isNullOrBlank()) {
            // Catalog "DB" alone gives USE DATABASE DB; schema "S" alone gives USE SCHEMA S; both
            // give USE SCHEMA DB.S, each part passed through quoteIfPossible.
            val query = when {
                !catalog.isNullOrBlank() && schema.isNullOrBlank() -> """USE DATABASE ${db.identifierManager.quoteIfPossible(catalog)}"""
                catalog.isNullOrBlank() && !schema.isNullOrBlank() -> """USE SCHEMA ${db.identifierManager.quoteIfPossible(schema)}"""
                !catalog.isNullOrBlank() && !schema.isNullOrBlank() -> """USE SCHEMA ${db.identifierManager.quoteIfPossible(catalog)}.${db.identifierManager.quoteIfPossible(schema)}"""
                else -> ""
            }

            logger.debug { "Setting up database context: `${query}`" }

            if (query.isNotBlank()) {
                // Every Throwable is caught and logged, so a failed context switch never fails the
                // caller and leaves the connection's previous context in place.
                try {
                    connection.prepareStatement(query, false).execute()
                } catch (e: Throwable) {
                    logger.error(e) { "Catch: context probably already set up" }
                }
            }
        }
    }

    /**
     * Repeat calls for an already set-up schema and connection return early inside
     * setupSnowflakeUdfs, so calling this per connection is cheap.
     */
    override fun setupUdfs(connection: Connection, schemaName: String, catalogName: String?) {
        setupSnowflakeUdfs(connection, schemaName, catalogName)
    }
}
