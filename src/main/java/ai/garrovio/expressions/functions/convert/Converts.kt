/*
 * Declares the conversion functions of the flow language with their argument counts and gathers
 * them in convertFunctions.
 */
package ai.garrovio.expressions.functions.convert

import ai.garrovio.expressions.functions.FunctionDeclaration

object ArrayToJsonFunction : FunctionDeclaration("arrayToJson", 1)
object ToArrayFunction : FunctionDeclaration("toArray", 1)
object ToBooleanFunction : FunctionDeclaration("toBoolean", 1)
/** toDate(value[, format[, location]]) */
object ToDateFunction : FunctionDeclaration("toDate", 1, 3)
/**
 * Takes 1 to 3 arguments, like toDate.
 */
object ToDateTimeFunction : FunctionDeclaration("toDateTime", 1, 3)
/** toDecimal(value[, decimalSeparator[, groupSeparator]]): the separators are one-character constants. */
object ToDecimalFunction : FunctionDeclaration("toDecimal", 1, 3)
/**
 * Takes up to three arguments, like toDecimal.
 */
object ToIntegerFunction : FunctionDeclaration("toInteger", 1, 3)
object ToObjectFunction : FunctionDeclaration("toObject", 1)
/** toString(value[, format or decimal separator]) */
object ToStringFunction : FunctionDeclaration("toString", 1, 2)
/**
 * Takes 1 to 3 arguments, like toDate and toDateTime.
 */
object ToTimeFunction : FunctionDeclaration("toTime", 1, 3)

/**
 * Holds ten declarations, and a table built from it only finds those listed.
 */
val convertFunctions = listOf(
    ArrayToJsonFunction, ToArrayFunction, ToBooleanFunction, ToDateFunction, ToDateTimeFunction, ToDecimalFunction,
    ToIntegerFunction, ToObjectFunction, ToStringFunction, ToTimeFunction,
)
