/*
 * Provides string conversion through the shared implementation. That implementation is given the
 * Snowflake date-time formatting, the Snowflake replace implementation and the function provider,
 * which shape the generated SQL.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToStringCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.backend.db.snowflake.functions.datetime.SnowflakeDateTimes
import ai.garrovio.backend.db.snowflake.functions.string.ReplaceStringFunctionImpl

object ToStringFunctionImpl : ToStringCommonFunctionImpl(
    SnowflakeDateTimes.formatImpl, ReplaceStringFunctionImpl, SnowflakeFunctionProvider
)
