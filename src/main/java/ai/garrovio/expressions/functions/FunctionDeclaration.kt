package ai.garrovio.expressions.functions

/**
 * A function of the flow language: its name and how many arguments it takes.
 */
open class FunctionDeclaration(val name: String, val minArgs: Int, val maxArgs: Int = minArgs)

/**
 * Resolves a function name as written in a flow to its declaration.
 */
interface FunctionDeclarationProvider {
    /**
     * Null for a name that the language does not know.
     */
    fun declaration(name: String): FunctionDeclaration?
}

/**
 * All the declarations the language has, by name.
 */
class FunctionTable(declarations: Collection<FunctionDeclaration>) : FunctionDeclarationProvider {
    /**
     * When two declarations share a name, the later one wins, because associateBy keeps the last.
     */
    private val byName = declarations.associateBy { it.name }

    override fun declaration(name: String): FunctionDeclaration? = byName[name]
}

/**
 * maxArgs for a function with no upper bound on its arguments.
 */
const val VARARGS = Int.MAX_VALUE
