/*
 * Provides date-time conversion through the shared implementation, using the Snowflake date-time
 * construction from SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDateTimeCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.SnowflakeDateTimes

object ToDateTimeFunctionImpl : ToDateTimeCommonFunctionImpl(SnowflakeDateTimes.dateTimeImpl)
