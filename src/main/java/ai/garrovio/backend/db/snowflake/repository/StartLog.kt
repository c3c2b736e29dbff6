/*
 * Lazily builds the log text for the named SQLTransaction's start, including its repetitions
 * count.
 */
package ai.garrovio.backend.db.snowflake.repository

class StartLog(
    private val name: String,
    private val repetitions: Int
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) start, repetitions: ${repetitions}"
    }
}
