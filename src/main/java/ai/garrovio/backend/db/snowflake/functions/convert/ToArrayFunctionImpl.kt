/*
 * Provides array conversion using the shared implementation bound to the Snowflake function
 * provider.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToArrayCommonFunctionImpl
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object ToArrayFunctionImpl : ToArrayCommonFunctionImpl(SnowflakeFunctionProvider)
