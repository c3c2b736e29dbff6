package ai.garrovio.tools.datetime

/**
 * The date and time formats the flow language offers. Tokens: y, MM, dd, shortMonth, month;
 * HH, hh, mm, ss, SSS, a (AM/PM), HTZ (offset hours), HMTZ (offset hours and minutes).
 */
object Formats {
    /**
     * A format that is missing from SnowflakeDataTypeProvider.formatMap gets null from the
     * realFormat and template of SnowflakeConstantCalculator.
     */
    val dateFormats = listOf("yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd shortMonth yyyy", "month dd, yyyy")
    val timeFormats = listOf("HH:mm:ss", "HH:mm:ss.SSS", "hh:mm:ss a", "HH:mm:ss HTZ", "HH:mm:ss HMTZ")
}
