/*
 * Provides time conversion through the shared implementation, using the Snowflake time
 * construction from SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToTimeCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.SnowflakeDateTimes

object ToTimeFunctionImpl : ToTimeCommonFunctionImpl(SnowflakeDateTimes.timeImpl)
