/*
 * Builds integer conversion from the Snowflake decimal conversion and truncation, which the shared
 * integer implementation combines.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToIntegerCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.math.TruncFunctionImpl

object ToIntegerFunctionImpl : ToIntegerCommonFunctionImpl(ToDecimalFunctionImpl, TruncFunctionImpl)
