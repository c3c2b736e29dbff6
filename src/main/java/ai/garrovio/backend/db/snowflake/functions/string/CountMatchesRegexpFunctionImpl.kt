/*
 * Builds a SQL expression that counts regex matches in a string through
 * SnowflakeFunctionProvider.countMatches. The third param is a boolean expression. A SQL CASE maps
 * it to the flag "c" when it is true and to "i" otherwise. The whole call is then wrapped in a
 * second CASE that yields 0 when the input or the pattern is null.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object CountMatchesRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val pattern = params[1].expression
        val isCaseSensitive = params[2].expression

        // The flag is chosen in SQL, not in Kotlin, because isCaseSensitive is an expression
        // evaluated per row. A NULL value falls to the else branch and gives "i".
        val result = SnowflakeFunctionProvider.countMatches(
            input = input,
            pattern = pattern,
            flag = CaseWhenElse(
                listOf(
                    isCaseSensitive to stringLiteral("c")
                ),
                `else` = stringLiteral("i")
            )
        )
        // A null input or pattern yields 0 instead of the provider's result. For example, a null
        // column counts as 0 matches.
        return CaseWhenElse(
            listOf(
                (IsNullOp(input) or IsNullOp(pattern)) to longLiteral(0L)
            ),
            `else` = result
        )
    }
}
