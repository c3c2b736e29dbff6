/*
 * Registers the math functions that every dialect builds the same way. Each expression-language
 * function is paired with the entry of the same meaning in the provider's namespace and handed to
 * registerPlain. Random is the exception, because its SQL comes from the provider's random()
 * method and not from a namespace entry.
 */
package ai.garrovio.backend.db.common.functions.math

import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.impl
import ai.garrovio.backend.db.common.functions.registerPlain
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.math.*

/** The math functions that need no implementation of their own. */
open class MathCommonImpls(val functionProvider: FunctionProvider)

/**
 * Adds to the given set, which several such register functions can fill one after another.
 */
fun MathCommonImpls.register(functions: HashSet<FunctionImpl>) {
    val n = functionProvider.namespace
    // Each pair maps an expression-language function to its namespace entry; nothing more is
    // needed for these functions.
    functions.registerPlain(
        functionProvider,
        AbsFunction to n.abs, ExpFunction to n.exp, FloorFunction to n.floor, LnFunction to n.ln, LogFunction to n.log,
        ModFunction to n.mod, PowerFunction to n.power, RoundFunction to n.round, SignFunction to n.sign,
        SqrtFunction to n.sqrt, GreatestFunction to n.greatest, LeastFunction to n.least, PiFunction to n.pi,
        SinFunction to n.sin, CosFunction to n.cos, TanFunction to n.tan, CotFunction to n.cot, AsinFunction to n.asin,
        AcosFunction to n.acos, AtanFunction to n.atan, Atan2Function to n.atan2, RadiansFunction to n.radians,
        DegreesFunction to n.degrees,
    )
    // Registered under RandomFunction's name; the builder ignores its parameters and flow settings
    // and returns whatever functionProvider.random() gives.
    functions.add(FunctionImpl(RandomFunction.name, impl { _, _ -> functionProvider.random() }))
}
