/*
 * Configures the shared DateDiff2CommonFunctionImpl for Snowflake with the dateTimeImpl and
 * dateDiffImpl held by SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateDiff2CommonFunctionImpl

object DateDiff2FunctionImpl : DateDiff2CommonFunctionImpl(
    dateTimeImpl = SnowflakeDateTimes.dateTimeImpl,
    dateDiffImpl = SnowflakeDateTimes.dateDiffImpl,
)
