/*
 * Runs units of work inside JDBC transactions. Database.transaction opens a new connection for
 * each attempt, turns off auto-commit, runs the body against a Transaction and commits. The
 * Transaction records each statement it prepares so all of them can be closed after commit or
 * rollback. A failure rolls back, cleans up and retries until repetitions attempts are used, so
 * the body must be safe to run again from the start.
 */
package ai.garrovio.backend.db.common.sqlBuilder.connection

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertStatement
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsAfterErrorLog
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsAndConnectionAfterErrorLog
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsAndConnectionLog
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsAndConnectionOnErrorLog
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsLog
import ai.garrovio.backend.db.snowflake.repository.CloseStatementsOnErrorLog
import ai.garrovio.backend.db.snowflake.repository.ClosedDatabaseLog
import ai.garrovio.backend.db.snowflake.repository.FinishedLog
import ai.garrovio.backend.db.snowflake.repository.StartLog
import ai.garrovio.backend.db.snowflake.repository.UnhandledExceptionLog
import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Statement

/**
 * Logger for the structured transaction events below.
 */
private val logger = KotlinLogging.logger { }

/**
 * The statements of one transaction on one connection.
 */
class Transaction(val db: Database, val connection: JdbcConnection) {
    /**
     * Every statement prepared in this transaction; closed together only after commit or rollback.
     */
    private val statements = mutableListOf<Statement>()

    fun exec(sql: String) {
        // Prepared without generated keys, run with no bound parameters, and its result ignored.
        connection.prepareStatement(sql, false).also { statements += it }.execute()
    }

    /**
     * Declared inside Transaction so the body can write table.create().
     */
    fun Table.create() = exec(createStatement(db))

    /** Inserts one row per entry of rows in one batch, the values bound as parameters. */
    fun Table.insert(rows: List<(Table, InsertStatement) -> Unit>) {
        // Each row lambda fills a fresh InsertStatement for this table.
        val filled = rows.map { row -> InsertStatement(this).also { row(this, it) } }
        // The column list comes from the first row. With no rows the function returns before any
        // SQL, and every later row is read through the same columns.
        val columns = filled.firstOrNull()?.values?.keys?.toList() ?: return
        // For columns a and b: INSERT INTO "t" ("a", "b") VALUES (?, ?).
        val sql = "INSERT INTO ${db.identifierManager.quote(tablePath)} (${columns.joinToString { db.identity(it) }}) " +
            "VALUES (${columns.joinToString { "?" }})"
        val statement = connection.prepareStatement(sql, false).also { statements += it }
        // JDBC parameter indices are 1-based, hence i + 1.
        filled.forEach { insert ->
            columns.forEachIndexed { i, column -> statement.setObject(i + 1, insert.values[column]) }
            // One batch entry per row.
            statement.addBatch()
        }
        // One batch run; it belongs to the open transaction and is committed only by
        // transaction().
        statement.executeBatch()
    }

    /**
     * Close failures are swallowed so every statement still gets closed and an exception in
     * progress is not replaced.
     */
    internal fun closeStatements() = statements.forEach { runCatching { it.close() } }
}

/**
 * Runs body in a transaction on a new connection and commits it; a failed attempt is rolled back
 * and run again, up to repetitions attempts in all, and the last failure is rethrown.
 */
fun <T> Database.transaction(name: String, repetitions: Int = 3, body: Transaction.() -> T): T {
    // Checked once before the first attempt; a close during retries does not stop them.
    if (isClosed) {
        logger.error(ClosedDatabaseLog(name))
        throw IllegalStateException("Database is closed")
    }
    logger.debug(StartLog(name, repetitions))
    // Number of failed attempts so far.
    var attempt = 0
    while (true) {
        // A new connection for every attempt. It is opened outside try, so a failure to connect
        // propagates without retry.
        val connection = JdbcConnection(fetchMetaConnection())
        val transaction = Transaction(this, connection)
        try {
            // Inside try, so a failure to switch auto-commit off is retried like any other
            // failure.
            connection.connection.autoCommit = false
            val result = transaction.body()
            connection.connection.commit()
            // Statements are closed after commit and before the connection.
            transaction.closeStatements()
            logger.debug(CloseStatementsLog(name))
            connection.close()
            logger.debug(CloseStatementsAndConnectionLog(name))
            logger.debug(FinishedLog(name))
            return result
        } catch (e: Exception) {
            // A rollback failure is ignored so cleanup goes on and the body's exception is the one
            // kept.
            runCatching { connection.connection.rollback() }
            transaction.closeStatements()
            // With repetitions = 3, failures of attempts 1 and 2 loop again and the third is
            // rethrown; with repetitions ≤ 1 the first failure is rethrown.
            if (++attempt < repetitions) {
                logger.debug(CloseStatementsOnErrorLog(name))
                connection.close()
                logger.debug(CloseStatementsAndConnectionOnErrorLog(name))
                continue
            }
            logger.debug(CloseStatementsAfterErrorLog(name))
            connection.close()
            logger.debug(CloseStatementsAndConnectionAfterErrorLog(name))
            // Only the final failure's exception is logged; earlier attempts log just their names.
            logger.error(UnhandledExceptionLog(name, e))
            // Rethrows the last exception; those from earlier attempts are dropped.
            throw e
        }
    }
}
