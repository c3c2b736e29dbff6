/*
 * Configures the shared NowCommonFunctionImpl for Snowflake with SnowflakeFunctionProvider and the
 * dateTimeImpl held by SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.NowCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object NowFunctionImpl : NowCommonFunctionImpl(
    SnowflakeFunctionProvider,
    dateTimeImpl = SnowflakeDateTimes.dateTimeImpl
)
