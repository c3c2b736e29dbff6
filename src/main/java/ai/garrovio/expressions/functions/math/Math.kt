/*
 * Declares the math functions of the flow language with their argument counts and gathers them in
 * mathFunctions. Most take one argument; greatest and least accept any number from one up, and
 * random and pi take none.
 */
package ai.garrovio.expressions.functions.math

import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.VARARGS

/** trunc(value, digits) */
object TruncFunction : FunctionDeclaration("trunc", 2)
/**
 * Takes exactly one argument, because maxArgs defaults to minArgs.
 */
object AbsFunction : FunctionDeclaration("abs", 1)
object ExpFunction : FunctionDeclaration("exp", 1)
object FloorFunction : FunctionDeclaration("floor", 1)
object LnFunction : FunctionDeclaration("ln", 1)
/** log(base, value) */
object LogFunction : FunctionDeclaration("log", 2)
/**
 * Takes exactly two arguments.
 */
object ModFunction : FunctionDeclaration("mod", 2)
object PowerFunction : FunctionDeclaration("power", 2)
/**
 * Takes no arguments.
 */
object RandomFunction : FunctionDeclaration("random", 0)
/**
 * Takes one argument, with an optional second.
 */
object RoundFunction : FunctionDeclaration("round", 1, 2)
object SignFunction : FunctionDeclaration("sign", 1)
object SqrtFunction : FunctionDeclaration("sqrt", 1)
/**
 * Takes at least one argument with no practical upper limit, since VARARGS is Int.MAX_VALUE.
 */
object GreatestFunction : FunctionDeclaration("greatest", 1, VARARGS)
object LeastFunction : FunctionDeclaration("least", 1, VARARGS)
/**
 * Takes no arguments.
 */
object PiFunction : FunctionDeclaration("pi", 0)
object SinFunction : FunctionDeclaration("sin", 1)
object CosFunction : FunctionDeclaration("cos", 1)
object TanFunction : FunctionDeclaration("tan", 1)
object CotFunction : FunctionDeclaration("cot", 1)
object AsinFunction : FunctionDeclaration("asin", 1)
object AcosFunction : FunctionDeclaration("acos", 1)
object AtanFunction : FunctionDeclaration("atan", 1)
/**
 * Takes exactly two arguments.
 */
object Atan2Function : FunctionDeclaration("atan2", 2)
object RadiansFunction : FunctionDeclaration("radians", 1)
object DegreesFunction : FunctionDeclaration("degrees", 1)

/**
 * Holds all 25 declarations of this file.
 */
val mathFunctions = listOf(
    TruncFunction, AbsFunction, ExpFunction, FloorFunction, LnFunction, LogFunction, ModFunction, PowerFunction,
    RandomFunction, RoundFunction, SignFunction, SqrtFunction, GreatestFunction, LeastFunction, PiFunction,
    SinFunction, CosFunction, TanFunction, CotFunction, AsinFunction, AcosFunction, AtanFunction, Atan2Function,
    RadiansFunction, DegreesFunction,
)
