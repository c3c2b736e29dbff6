/*
 * Builds a boolean SQL expression that is true when a string ends with a match of a regex. The
 * pattern is wrapped as ".*?(" + pattern + ")$" and tested with
 * SnowflakeFunctionProvider.regexpLike, which takes the third param directly for case handling. A
 * null input or a null wrapped pattern gives false.
 */
package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.falseBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

object EndsWithRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        // Example: pattern "ab+" becomes ".*?(ab+)$", so "xxabb" matches. The group keeps an
        // alternation such as "a|b" anchored to the end as a whole.
        val pattern = ExpressionBuilder.concat(
            stringLiteral(".*?("),
            params[1].expression,
            stringLiteral(")$")
        )
        val isCaseSensitive = params[2].expression

        val result = SnowflakeFunctionProvider.regexpLike(input, pattern, isCaseSensitive)
        // The null check applies to the wrapped pattern, not to params[1] itself.
        return CaseWhenElse(
            listOf(
                (IsNullOp(input) or IsNullOp(pattern)) to falseBooleanLiteral
            ),
            `else` = result
        )
    }
}
