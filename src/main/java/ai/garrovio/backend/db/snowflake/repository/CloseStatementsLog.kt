/*
 * Lazily builds the log text saying the named SQLTransaction closes its statements.
 */
package ai.garrovio.backend.db.snowflake.repository

class CloseStatementsLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name): close statements"
    }
}
