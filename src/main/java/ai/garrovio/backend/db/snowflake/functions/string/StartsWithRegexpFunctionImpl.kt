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

/**
 * Tests whether the input starts with the regex given as the second parameter.
 */
object StartsWithRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        // Wraps the pattern as "^(p).*", so an alternation stays anchored to the start as a whole.
        val pattern = ExpressionBuilder.concat(stringLiteral("^("), params[1].expression, stringLiteral(").*"))
        // REGEXP_LIKE must match the whole input, which is why the pattern ends in .* . Example:
        // ab|c on the input cat is tested as ^(ab|c).* and matches.
        val result = SnowflakeFunctionProvider.regexpLike(input, pattern, params[2].expression)
        // False instead of null when the input or the pattern is null.
        return CaseWhenElse(listOf((IsNullOp(input) or IsNullOp(pattern)) to falseBooleanLiteral), `else` = result)
    }
}
