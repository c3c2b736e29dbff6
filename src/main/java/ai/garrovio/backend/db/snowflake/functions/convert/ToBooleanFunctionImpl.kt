/*
 * Reuses the shared boolean conversion unchanged, with no Snowflake provider passed.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToBooleanCommonFunctionImpl

object ToBooleanFunctionImpl : ToBooleanCommonFunctionImpl()
