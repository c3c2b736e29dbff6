/*
 * Provides date conversion through the shared implementation, using the Snowflake date
 * construction from SnowflakeDateTimes.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDateCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.datetime.SnowflakeDateTimes

object ToDateFunctionImpl : ToDateCommonFunctionImpl(SnowflakeDateTimes.dateImpl)
