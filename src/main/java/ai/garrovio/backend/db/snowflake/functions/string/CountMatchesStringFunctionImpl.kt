/*
 * Configures the shared CountMatchesStringCommonFunctionImpl for Snowflake by handing it
 * CountMatchesRegexpFunctionImpl and SnowflakeFunctionProvider.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.string.CountMatchesStringCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object CountMatchesStringFunctionImpl : CountMatchesStringCommonFunctionImpl(
    countMatchesRegexpFunctionImpl = CountMatchesRegexpFunctionImpl,
    functionProvider = SnowflakeFunctionProvider
)
