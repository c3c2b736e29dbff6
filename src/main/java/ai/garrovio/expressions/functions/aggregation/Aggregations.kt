/*
 * Declares the aggregation functions of the flow language with their argument counts and gathers
 * them in one list, which is the form FunctionTable takes to index declarations by name.
 */
package ai.garrovio.expressions.functions.aggregation

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.VARARGS

/** array(value[, orderBy…]) */
object ArrayFunction : FunctionDeclaration("array", 1, VARARGS)
/** arrayIf(value, condition[, orderBy…]) */
object ArrayIfFunction : FunctionDeclaration("arrayIf", 2, VARARGS)
/** countIf(value, condition) */
object CountIfFunction : FunctionDeclaration("countIf", 2)
/**
 * Takes exactly one argument, because maxArgs defaults to minArgs.
 */
object AnyFunction : FunctionDeclaration("any", 1)
object JsonAggFunction : FunctionDeclaration("jsonAgg", 1)
object AvgFunction : FunctionDeclaration("avg", 1)
object CountFunction : FunctionDeclaration("count", 1)
object MaxFunction : FunctionDeclaration("max", 1)
object MedianFunction : FunctionDeclaration("median", 1)
object MinFunction : FunctionDeclaration("min", 1)
object ModeFunction : FunctionDeclaration("mode", 1)
/** percentile(value, fraction) */
object PercentileFunction : FunctionDeclaration("percentile", 2)
/**
 * Takes exactly one argument.
 */
object StddevSampFunction : FunctionDeclaration("stddevSamp", 1)
object SumFunction : FunctionDeclaration("sum", 1)
object VarSampFunction : FunctionDeclaration("varSamp", 1)

/**
 * A table built from this list only finds what is listed, and because associateBy keeps the last
 * entry, a repeated name would resolve to its later declaration.
 */
val aggregationFunctions = listOf(
    ArrayFunction, ArrayIfFunction, CountIfFunction, AnyFunction, JsonAggFunction, AvgFunction, CountFunction,
    MaxFunction, MedianFunction, MinFunction, ModeFunction, PercentileFunction, StddevSampFunction, SumFunction,
    VarSampFunction,
)
