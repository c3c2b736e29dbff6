/*
 * Configures the shared ReplaceStringCommonFunctionImpl for Snowflake with
 * SnowflakeFunctionProvider and ReplaceRegexpFunctionImpl.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.string.ReplaceStringCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object ReplaceStringFunctionImpl : ReplaceStringCommonFunctionImpl(
    functionProvider = SnowflakeFunctionProvider,
    replaceRegexpFunctionImpl = ReplaceRegexpFunctionImpl
)
