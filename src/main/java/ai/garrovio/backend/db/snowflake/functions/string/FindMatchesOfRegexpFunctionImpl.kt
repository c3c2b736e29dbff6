/*
 * Builds an expression for the matches of a regex in a string through regexpMatches, given the
 * flow's system schema. A null result is replaced by SnowflakeFunctionProvider.jsonArray() called
 * without elements.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object FindMatchesOfRegexpFunctionImpl : FunctionImplBase {
    override fun build(
        params: List<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression {
        val input = params[0].expression
        val pattern = params[1].expression
        val isCaseSensitive = params[2].expression

        val matches = SnowflakeFunctionProvider.regexpMatches(
            input = input,
            pattern = pattern,
            isCaseSensitive = isCaseSensitive,
            flowSettingsSystemSchema = flowSettings.systemSchema,
        )

        // Any null from regexpMatches, whatever its cause, maps to jsonArray(). Unlike the count
        // and ends-with builders, this one checks the result instead of testing input and pattern
        // directly.
        return CaseWhenElse(
            listOf(
                IsNullOp(matches) to SnowflakeFunctionProvider.jsonArray()
            ),
            `else` = matches,
        )
    }
}
