/*
 * Configures the shared DateAdd2CommonFunctionImpl for Snowflake with the dateTimeImpl and
 * dateAddImpl held by SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateAdd2CommonFunctionImpl

object DateAdd2FunctionImpl : DateAdd2CommonFunctionImpl(
    dateTimeImpl = SnowflakeDateTimes.dateTimeImpl,
    dateAddImpl = SnowflakeDateTimes.dateAddImpl
)
