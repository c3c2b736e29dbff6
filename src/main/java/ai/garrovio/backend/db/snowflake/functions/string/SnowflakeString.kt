package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.string.StringCommonImpls
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider

/**
 * Common string implementations bound to the Snowflake function provider.
 */
object SnowflakeString : StringCommonImpls(SnowflakeFunctionProvider)
