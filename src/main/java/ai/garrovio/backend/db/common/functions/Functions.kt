package ai.garrovio.backend.db.common.functions

import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.expressions.functions.FunctionDeclaration
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * Builds the SQL of one function of the language from its compiled parameters.
 */
interface FunctionImplBase {
    fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression
}

/** The implementation of the function named name. */
data class FunctionImpl(val name: String, val impl: FunctionImplBase)

/**
 * A connector's implementations, looked up by the declarations of the function table.
 */
class FunctionImplTable(impls: Set<FunctionImpl>, functionTable: FunctionTable) {
    /**
     * Implementations whose name the function table doesn't declare are dropped. When two share a
     * declaration, the later one in the set's iteration wins.
     */
    private val byDeclaration = impls.mapNotNull { impl -> functionTable.declaration(impl.name)?.let { it to impl.impl } }.toMap()

    /**
     * The lookup relies on FunctionDeclaration equality, not on the name.
     */
    operator fun get(declaration: FunctionDeclaration): FunctionImplBase? = byDeclaration[declaration]
}

/** The regular-expression flag of a case-sensitivity condition: 'c' when true, 'i' otherwise. */
fun Expression.isCaseSensitiveExpression(): Expression =
    CaseWhenElse(listOf(this to stringLiteral("c")), `else` = stringLiteral("i"))

/**
 * A plain SQL function: the name the dialect's namespace gives it, called with the parameters.
 */
class PlainFunctionImpl(private val functionProvider: FunctionProvider, private val sqlName: String) : FunctionImplBase {
    // Parameters are passed in order, and their types are dropped.
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        functionProvider.call(sqlName, *params.map { it.expression }.toTypedArray())
}

/** Adds a plain function for each declaration, named as the dialect's namespace names it. */
fun HashSet<FunctionImpl>.registerPlain(functionProvider: FunctionProvider, vararg functions: Pair<FunctionDeclaration, String>) =
    functions.forEach { (declaration, sqlName) -> add(FunctionImpl(declaration.name, PlainFunctionImpl(functionProvider, sqlName))) }

/** A function built by the given block. */
fun impl(build: (List<ExpressionWithType>, FlowSettings) -> Expression) = object : FunctionImplBase {
    // The called build is the lambda parameter: as a local it takes precedence over this member,
    // so the call does not recurse. Renaming the parameter would make it recurse.
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings) = build(params, flowSettings)
}
