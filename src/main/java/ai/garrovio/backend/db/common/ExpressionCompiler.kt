package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType

/**
 * Compiles the language's expressions to a connector's SQL.
 */
interface ExpressionCompiler {
    /** The SQL expression of a call of the function named name; an unknown or unimplemented function, or a wrong argument count, is an error. */
    fun compileFunctionCall(name: String, params: List<ExpressionWithType>): Expression
}
