/*
 * Configures the shared FindMatchesOfStringCommonFunctionImpl for Snowflake with
 * SnowflakeFunctionProvider and FindMatchesOfRegexpFunctionImpl.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.string.FindMatchesOfStringCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object FindMatchesOfStringFunctionImpl : FindMatchesOfStringCommonFunctionImpl(
    functionProvider = SnowflakeFunctionProvider,
    findMatchesOfRegexpFunctionImpl = FindMatchesOfRegexpFunctionImpl
)
