package ai.garrovio.backend.db.snowflake.functions.string

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * substringDelimiter(input, delimiter, index): the index-th part of the input split at a plain
 * delimiter, taken with the given element accessor.
 */
class SubstringDelimiterFunctionImpl(val at: FunctionImplBase) : FunctionImplBase {
    /**
     * The index is params[2] and is passed on unchanged, so the index rules, the out-of-range case
     * among them, are those of at.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val parts = SnowflakeFunctionProvider.split(params[0].expression, params[1].expression)
        // The parts array has no field type here, so at gets null as its type.
        return at.build(listOf(ExpressionWithType(parts, null), params[2]), flowSettings)
    }
}

/**
 * substringRegexpDelimiter(input, delimiter, isCaseSensitive, index): the same with a regex
 * delimiter, split by the regexp_split UDF.
 */
class SubstringRegexpDelimiterFunctionImpl(val at: FunctionImplBase) : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Passes 0 as maxNumberOfChunks, together with the flow's system schema, where the UDF is
        // looked up.
        val parts = SnowflakeFunctionProvider.regexpSplit(
            params[0].expression, params[1].expression, params[2].expression, longLiteral(0), flowSettings.systemSchema
        )
        // Here the index is params[3], because params[2] is the case flag.
        return at.build(listOf(ExpressionWithType(parts, null), params[3]), flowSettings)
    }
}
