/*
 * Adapts the shared decimal conversion to Snowflake by supplying its provider, replace and string
 * implementations. It also supplies two hooks: escaping a character for a regex, and trying a
 * float cast on the normalized string.
 */
package ai.garrovio.backend.db.snowflake.functions.convert

import ai.garrovio.backend.db.common.functions.convert.ToDecimalCommonFunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.backend.db.snowflake.functions.string.ReplaceStringFunctionImpl
import ai.garrovio.backend.db.snowflake.functions.string.SnowflakeString

object ToDecimalFunctionImpl :
    ToDecimalCommonFunctionImpl(SnowflakeFunctionProvider, ReplaceStringFunctionImpl, SnowflakeString) {
    /**
     * The Kotlin text is two backslashes followed by the character, so '.' becomes \\. before
     * entering the literal.
     */
    override fun charToRegexLiteral(c: Char): Literal = stringLiteral("\\\\$c")
    override fun tryCastToFloat(normalizedStringExpression: Expression): Expression = SnowflakeFunctionProvider.tryToFloat(normalizedStringExpression)
}
