package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.expressions.ExpressionCompilerImpl
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.functions.FunctionImplTable
import ai.garrovio.backend.db.snowflake.functions.snowflakeFunctionsImplModule
import ai.garrovio.backend.db.snowflake.repository.SnowflakeUserTablesDB
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.inBindSet
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Contributes a Snowflake entry to the shared set of connector compilers; other connector modules
 * add their own pairs to the same set binding.
 */
val snowflakeModule = DI.Module("snowflakeModule") {
  inBindSet<Pair<ConnectorType, ExpressionCompiler>>{
    add {
      singleton { snowflakeCompilerPair() }
    }
  }
  import(snowflakeFunctionsImplModule)
}

/**
 * Built once per container; the impl table pairs Snowflake implementations with the common
 * function declarations.
 */
private fun  NoArgBindingDI<*>.snowflakeCompilerPair(): Pair<ConnectorType, ExpressionCompilerImpl> {
  // toMap keeps the last pair for a duplicated connector type, so a second Snowflake impl set
  // silently replaces the first; a missing one fails only when this singleton is first resolved.
  val snowflakeImpls = instance<Set<Pair<ConnectorType, Set<FunctionImpl>>>>().toMap()[ConnectorType.Snowflake]
                       ?: throw IllegalArgumentException("Function impls for snowflake not found")
  return ConnectorType.Snowflake to ExpressionCompilerImpl(
    FunctionImplTable(snowflakeImpls, instance<FunctionTable>()),
    SnowflakeConstantCalculator,
    SnowflakeFunctionProvider,
    instance<FunctionDeclarationProvider>(),
    instance<FlowSettingsManager>()
  )
}

// TODO: KMP: Create parts of the module with multiplatform source set.
val snowflakeDesignTimeDbModule = DI.Module("designTimeDbModule") {
  // TODO: KMP: Create interface ExecutionDB (common design time and runtime) and associated pair and set.
  // TODO: KMP: Create interface UserTablesService in multiplatform module with where keys:ConnectorMeta,calculatedColumns: List<CalculatedColumnUnresolved> or Spec
  // and method createTable(Spec).
  // TODO: KMP: Link actual implementations to connectors.
  bind<ExecutionDB>() with singleton { snowflakeUserTablesDB() }
}

private fun NoArgBindingDI<*>.snowflakeUserTablesDB(): SnowflakeUserTablesDB {
  // Reads the compiler back from the shared set rather than binding it directly, so it depends on
  // snowflakeModule being imported into the same container.
  val expressionCompiler = instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap()[ConnectorType.Snowflake]
                       ?: throw IllegalArgumentException("Expression compiler for snowflake not found")
  return SnowflakeUserTablesDB(lifetime = instance(), connectorMeta = instance(), expressionCompiler = expressionCompiler)
}
