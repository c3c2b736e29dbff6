/*
 * Lazily builds the log text for the named SQLTransaction aborting on an exception; a null
 * exception message prints as null.
 */
package ai.garrovio.backend.db.snowflake.repository

class UnhandledExceptionLog(
    private val name: String,
    private val e: Exception
) : () -> Any {
    override fun invoke(): Any {
        return "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
    }
}
