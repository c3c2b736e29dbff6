/*
 * Single Snowflake instance of MathCommonImpls, backed by SnowflakeFunctionProvider.
 */
package ai.garrovio.backend.db.snowflake.functions.math

import ai.garrovio.backend.db.common.functions.math.MathCommonImpls
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

object SnowflakeMath : MathCommonImpls(functionProvider = SnowflakeFunctionProvider)
