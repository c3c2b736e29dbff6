package ai.garrovio.expressions.functions.primitive

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.VARARGS

/** at(array, index): the element at the 0-based index. */
object AtFunction : FunctionDeclaration("at", 2)
/**
 * Needs at least one argument and has no upper bound.
 */
object CoalesceFunction : FunctionDeclaration("coalesce", 1, VARARGS)
/** if(condition, then[, else]) */
object IfFunction : FunctionDeclaration("if", 2, 3)
/** isMissing(value): null or empty. */
object IsMissingFunction : FunctionDeclaration("isMissing", 1)
object IsNullFunction : FunctionDeclaration("isNull", 1)
/**
 * Takes no arguments.
 */
object RowNumFunction : FunctionDeclaration("rowNum", 0)

/**
 * Only the declarations listed here are part of the primitive list.
 */
val primitiveFunctions = listOf(AtFunction, CoalesceFunction, IfFunction, IsMissingFunction, IsNullFunction, RowNumFunction)
