/*
 * Single Snowflake instance of DateTimeCommonImpls, built from SnowflakeFunctionProvider and
 * SnowflakeConstantCalculator. The date add, diff, now and today objects in this package take
 * their helpers from it.
 */
package ai.garrovio.backend.db.snowflake.functions.datetime

import ai.garrovio.backend.db.common.functions.dateTime.DateTimeCommonImpls
import ai.garrovio.backend.db.snowflake.SnowflakeConstantCalculator
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object SnowflakeDateTimes : DateTimeCommonImpls(
    functionProvider = SnowflakeFunctionProvider,
    constantCalculator = SnowflakeConstantCalculator
)
