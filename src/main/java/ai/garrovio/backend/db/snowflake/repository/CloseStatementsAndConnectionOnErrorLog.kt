/*
 * Lazily builds the log text saying the named SQLTransaction closes statements and connection.
 */
package ai.garrovio.backend.db.snowflake.repository

class CloseStatementsAndConnectionOnErrorLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements and connection"
    }
}
