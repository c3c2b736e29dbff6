/*
 * Provides a Snowflake ExecutionDB whose tables live in a schema named after the connector's
 * database plus "_userdata". Construction first connects with the connector's own settings only to
 * try creating that schema. It then opens the lasting db with the schema param pointing there and
 * closes it when the lifetime terminates. createTablesOrUpdate seeds the two date-time format
 * tables from SnowflakeDataTypeProvider.formatMap only when each is missing. dropAll removes the
 * whole schema.
 */
package ai.garrovio.backend.db.snowflake.repository

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.sqlBuilder.exists
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.DatabaseFactory
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.snowflake.snowflakeConnectionSetup
import ai.garrovio.backend.db.snowflake.SnowflakeDialect
import ai.garrovio.backend.db.snowflake.SnowflakeDataTypeProvider
import ai.garrovio.backend.db.snowflake.formatTemplates
import ai.garrovio.backend.db.common.sqlBuilder.quoteIdentifier
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta

import io.github.oshai.kotlinlogging.KotlinLogging

class SnowflakeUserTablesDB(
    lifetime: Lifetime,
    override val connectorMeta: ConnectorMeta,
    override val expressionCompiler: ExpressionCompiler
) : ExecutionDB {

    override val batchSQLExecution: Boolean = false

    override val db: Database

    /**
     * For dbName "sales" this gives "sales_userdata".
     */
    private val schemaName = connectorMeta.dbName + "_userdata"

    init {
        val metaDb = DatabaseFactory.connect(
            lifetime,
            SnowflakeDialect,
            connectorMeta.snowflakeDelegate.connectionUrl(),
            username = connectorMeta.username,
            password = connectorMeta.password,
            setupConnection = { c -> snowflakeConnectionSetup(connectorMeta, c) }
        )

        // Same settings with the "schema" param set to schemaName, so the lasting db works inside
        // the userdata schema.
        val userdataConnectorMeta = connectorMeta.withUpdatedSingleParam("schema", schemaName)
        // First created in a setup connection
        metaDb.fetchMetaConnection().use { connection ->
            val sql = "CREATE SCHEMA \"%s\"".format(schemaName.replace("\"", "\"\""))
            // Inner double quotes were doubled above so the name stays one quoted identifier, e.g.
            // dbName a"b yields "a""b_userdata".
            val stmt = connection.prepareStatement(sql)
            // CREATE SCHEMA without IF NOT EXISTS fails when the schema already exists, so any
            // failure is only logged at debug.
            try {
                stmt.execute()
            } catch (e: Exception) {
                logger.debug { e.message }
            }

        }

        db = DatabaseFactory.connect(
            lifetime,
            SnowflakeDialect,
            userdataConnectorMeta.snowflakeDelegate.connectionUrl(),
            username = userdataConnectorMeta.username,
            password = userdataConnectorMeta.password,
            setupConnection = { c -> snowflakeConnectionSetup(userdataConnectorMeta, c) }
        )

        lifetime.onTerminationIfAlive {
            db.close()
        }
    }

    /**
     * Each table is created and seeded in its own named transaction only when absent, so repeated
     * calls keep existing rows. The format table gets one row per formatMap entry and the template
     * table one per key.
     */
    override suspend fun createTablesOrUpdate() {
        if (!DTFormatTable.exists(db)) {
            db.transaction("CreateDTFormatTable") {
                DTFormatTable.create()
                DTFormatTable.insert(SnowflakeDataTypeProvider.formatMap.entries.map(::SnowflakeUserTablesDBFormatRowInsert))
            }
        }

        if (!DTFormatTemplateTable.exists(db)) {
            db.transaction("CreateDTFormatTemplateTable") {
                DTFormatTemplateTable.create()
                DTFormatTemplateTable.insert(SnowflakeDataTypeProvider.formatMap.keys.map { SnowflakeUserTablesDBTemplateRowInsert(it, formatTemplates(it)) })
            }
        }
    }

    override fun manualDrop() {}

    /**
     * CASCADE drops every table in the schema; errors are logged and not rethrown, so callers
     * can't tell whether it succeeded.
     */
    override fun dropAll() {
        logger.warn { "Dropping User Tables DB" }
        db.fetchMetaConnection().use { connection ->
            try {
                connection.createStatement().use { it.execute("DROP SCHEMA IF EXISTS ${quoteIdentifier(schemaName)} CASCADE") }
            } catch (e: Exception) {
                logger.error(e) { "dropAll" }
            }
        }
    }

    companion object {
        val logger = KotlinLogging.logger { }
    }
}
