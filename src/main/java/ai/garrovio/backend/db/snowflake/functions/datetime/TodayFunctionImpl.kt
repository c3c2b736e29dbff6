/*
 * Configures the shared TodayCommonFunctionImpl for Snowflake with SnowflakeFunctionProvider and
 * the dateImpl held by SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.TodayCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object TodayFunctionImpl : TodayCommonFunctionImpl(
    functionProvider = SnowflakeFunctionProvider,
    dateImpl = SnowflakeDateTimes.dateImpl
)
