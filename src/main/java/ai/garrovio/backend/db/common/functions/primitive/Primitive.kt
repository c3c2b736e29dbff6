/*
 * Builds SQL expression trees for the primitive functions from their typed parameters. Each
 * implementation reads its parameters by position and returns one expression: array indexing goes
 * to the dialect's FunctionProvider, and the others use the common sqlBuilder nodes directly. Only
 * isMissing looks at a parameter's static type, to decide whether the empty-string test is needed.
 */
package ai.garrovio.backend.db.common.functions.primitive

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.BinaryOp
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.RawSql
import ai.garrovio.backend.db.common.sqlBuilder.SqlFunction
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/** at(array, index): the element at the 0-based index, NULL past the end. */
class AtCommonFunctionImpl(private val functionProvider: FunctionProvider) : FunctionImplBase {
    /**
     * params[0] is the array and params[1] the index; how the index base and out-of-range indices
     * are handled is left to the dialect's arrayElement.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        functionProvider.arrayElement(params[0].expression, params[1].expression)
}

/**
 * coalesce(a, b, …): the first non-NULL argument, as SQL COALESCE gives it.
 */
object CoalesceCommonFunctionImpl : FunctionImplBase {
    /**
     * Arguments keep their order, so coalesce(x, 0) renders as COALESCE(x, 0).
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        SqlFunction("COALESCE", params.map { it.expression })
}

/** if(condition, then[, else]); without else the result is NULL when condition does not hold. */
object IfCommonFunctionImpl : FunctionImplBase {
    /**
     * One WHEN branch. With two parameters the else is null and CaseWhenElse writes no ELSE, so
     * if(x > 0, 'pos') becomes CASE WHEN (x > 0) THEN 'pos' END, which SQL makes NULL when the
     * condition is false or NULL.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        CaseWhenElse(listOf(params[0].expression to params[1].expression), params.getOrNull(2)?.expression)
}

/** NULL, or for a string (or a value of unknown type) also the empty string. */
object IsMissingCommonFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val value = params[0].expression
        // A known non-string type can't hold an empty string, so the NULL test alone is enough; a
        // null type counts as unknown and takes the string path.
        if (params[0].type != null && params[0].type != StringType) return IsNullOp(value)
        // Casting to a nullable string column type lets a value of unknown type be compared with
        // the empty string literal. The !! holds because StringType always maps to a varchar
        // ColumnType. Result: ((v IS NULL) OR (CAST(v AS <varchar>) = '')).
        return IsNullOp(value) or BinaryOp(Cast(value, StringType.exprTypeToColumnType(true)!!), "=", stringLiteral(""))
    }
}

object IsNullCommonFunctionImpl : FunctionImplBase {
    /**
     * The result is a non-nullable boolean, since IsNullOp reports nullable as false.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression = IsNullOp(params[0].expression)
}

/** The 1-based number of the row in the result. */
object RowNumCommonFunctionImpl : FunctionImplBase {
    /**
     * ORDER BY NULL gives no defined order, so the numbers follow whatever order the database
     * produces rows in; parameters are ignored.
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression = RawSql("ROW_NUMBER() OVER (ORDER BY NULL)")
}
