/*
 * Builds a Snowflake regex replacement expression through SnowflakeFunctionProvider.regexpReplace.
 * The fourth and fifth params are first converted with ToBooleanFunctionImpl. Case sensitivity
 * then becomes the parameters argument, and the all-matches flag becomes the occurrence argument.
 * The search always starts at position 1.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.backend.db.snowflake.functions.convert.ToBooleanFunctionImpl
import ai.garrovio.types.graph.settings.flow.FlowSettings

object ReplaceRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val pattern = params[1].expression
        val replacement = params[2].expression
        // Each flag is converted on its own as a one-element list, so ToBooleanFunctionImpl sees
        // only params[3] or params[4].
        val isCaseSensitive = ToBooleanFunctionImpl.build(listOf(params[3]), flowSettings)
        val allMatches = ToBooleanFunctionImpl.build(listOf(params[4]), flowSettings)

        // isCaseSensitiveExpression turns the converted boolean into the parameters argument
        // passed last to regexpReplace.
        val parameters = isCaseSensitive.isCaseSensitiveExpression()
        // occurrence 0 replaces every match, 1 only the first
        val occurrence = CaseWhenElse(
            listOf(allMatches to longLiteral(0L)),
            `else` = longLiteral(1L)
        )

        // Arguments are positional: input, pattern, replacement, position, occurrence, parameters.
        // Example: when allMatches is false or NULL, the CASE gives occurrence 1, so only the
        // first match is replaced.
        return SnowflakeFunctionProvider.regexpReplace(
            input,
            pattern,
            replacement,
            position = longLiteral(1L),
            occurrence,
            parameters
        )
    }
}
