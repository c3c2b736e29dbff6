/*
 * Snowflake extract function built from SubstringRegexpDelimiterFunctionImpl and
 * FindMatchOfRegexpFunctionImpl, each constructed with the same at passed to this constructor.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.string.ExtractCommonFunctionImpl

class ExtractFunctionImpl(
    at: FunctionImplBase,
) : ExtractCommonFunctionImpl(
    substringRegexpDelimiterFunctionImpl = SubstringRegexpDelimiterFunctionImpl(at),
    findMatchOfRegexpFunctionImpl = FindMatchOfRegexpFunctionImpl(at),
)
