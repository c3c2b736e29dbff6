package ai.garrovio.backend.db.common.expressions

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager

/** The dialect form of each language date-time format, in the flow's system schema. */
object DTFormatTable : Table("DT_FORMAT") {
    /**
     * formatId is the lookup key; realFormat is the value that is read.
     */
    val formatId = varchar("FORMAT_ID")
    val realFormat = varchar("REAL_FORMAT")
}

/** The parse template of each language date-time format, in the flow's system schema. */
object DTFormatTemplateTable : Table("DT_FORMAT_TEMPLATE") {
    val templateId = varchar("TEMPLATE_ID")
    val realTemplate = varchar("REAL_TEMPLATE")
}

/**
 * What can be known of an expression at compile time.
 */
interface ConstantCalculator {
    /** The value of a literal, else null. */
    fun constantValue(expression: Expression): Any?

    /** The dialect's form of a language date-time format, or null for an unknown one. */
    fun realFormat(format: String): String?

    /** The parse template of a language date-time format, or null for an unknown one. */
    fun template(format: String): String?
}

/**
 * Checks that the function exists and that the argument count fits its declaration, then delegates
 * to the connector's implementation.
 */
class ExpressionCompilerImpl(
    val functionImplTable: FunctionImplTable,
    val constantCalculator: ConstantCalculator,
    val functionProvider: FunctionProvider,
    val functionDeclarationProvider: FunctionDeclarationProvider,
    val flowSettingsManager: FlowSettingsManager,
) : ExpressionCompiler {
    override fun compileFunctionCall(name: String, params: List<ExpressionWithType>): Expression {
        // Unknown names raise IllegalArgumentException, which the command line reports as an
        // error.
        val declaration = functionDeclarationProvider.declaration(name)
            ?: throw IllegalArgumentException("Unknown function: $name")
        // Both bounds are inclusive: minArgs 1 and maxArgs 3 accept 1, 2 or 3 parameters.
        require(params.size in declaration.minArgs..declaration.maxArgs) {
            val expected = if (declaration.maxArgs == declaration.minArgs) "${declaration.minArgs}" else "at least ${declaration.minArgs}"
            "Function $name takes $expected argument(s), got ${params.size}"
        }
        // A declared function with no implementation for this connector is a separate error from
        // an unknown name.
        val impl = functionImplTable[declaration] ?: throw IllegalArgumentException("Function $name is not implemented")
        // The flow settings are read at each call, not captured at construction.
        return impl.build(params, flowSettingsManager.flowSettings)
    }
}
