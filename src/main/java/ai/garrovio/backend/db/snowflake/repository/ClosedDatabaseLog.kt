/*
 * Lazily builds the log text saying the named SQLTransaction can't run on a closed database.
 */
package ai.garrovio.backend.db.snowflake.repository

class ClosedDatabaseLog(
    private val name: String
) : () -> Any {
    override fun invoke(): Any {
        return "Executable database was closed. Can't execute SQLTransaction($name)"
    }
}
