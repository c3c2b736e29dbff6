/*
 * Builds an expression for one regex match in two steps. First,
 * SnowflakeFunctionProvider.regexpMatches, given the flow's system schema, builds a matches
 * expression. Then that expression and the fourth param are handed to the injected at, which
 * produces the final result.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

class FindMatchOfRegexpFunctionImpl(val at: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val pattern = params[1].expression
        val isCaseSensitive = params[2].expression
        // index stays an ExpressionWithType rather than being unwrapped, so its type reaches at.
        val index = params[3]
        // at receives exactly two params: the matches expression with a null type first, then
        // index.
        return at.build(
            listOf(
                ExpressionWithType(
                    SnowflakeFunctionProvider.regexpMatches(
                        input = input,
                        pattern = pattern,
                        isCaseSensitive = isCaseSensitive,
                        flowSettingsSystemSchema = flowSettings.systemSchema,
                    ),
                    null
                ),
                index
            ),
            flowSettings
        )
    }
}
