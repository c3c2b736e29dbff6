/*
 * Configures the shared FindMatchOfStringCommonFunctionImpl for Snowflake with
 * SnowflakeFunctionProvider and a FindMatchOfRegexpFunctionImpl built around the supplied at.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.string.FindMatchOfStringCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

class FindMatchOfStringFunctionImpl(at: FunctionImplBase) : FindMatchOfStringCommonFunctionImpl(
    functionProvider = SnowflakeFunctionProvider,
    findMatchOfRegexpFunctionImpl = FindMatchOfRegexpFunctionImpl(at)
)
