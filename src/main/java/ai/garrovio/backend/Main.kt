/*
 * Runs one command-line request against the configured Snowflake connector and prints its result.
 * main reads the connector settings and hands them to runCommand, which builds a fresh DI
 * container with backendContainer and dispatches on the first argument. compile turns each further
 * argument into a typed expression with parseArgument, has the Snowflake compiler taken from that
 * container build the call, and renders it through connectorDatabase. One Lifetime is shared by
 * the container and every Database opened, and main terminates it when the command ends.
 */
package ai.garrovio.backend

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.connectors.ExecutionDB
import ai.garrovio.backend.db.common.functions.FunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.DatabaseFactory
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.snowflake.SnowflakeConnectorImpl
import ai.garrovio.backend.db.snowflake.SnowflakeDialect
import ai.garrovio.backend.db.snowflake.snowflakeConnectionSetup
import ai.garrovio.backend.db.snowflake.snowflakeDesignTimeDbModule
import ai.garrovio.backend.db.snowflake.snowflakeModule
import ai.garrovio.expressions.functions.FunctionDeclarationProvider
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.functions.aggregation.aggregationFunctions
import ai.garrovio.expressions.functions.convert.convertFunctions
import ai.garrovio.expressions.functions.datetime.dateTimeFunctions
import ai.garrovio.expressions.functions.math.mathFunctions
import ai.garrovio.expressions.functions.primitive.primitiveFunctions
import ai.garrovio.expressions.functions.string.stringFunctions
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.expression.BooleanType
import ai.garrovio.types.graph.expression.DecimalType
import ai.garrovio.types.graph.expression.IntegerType
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import kotlinx.coroutines.runBlocking
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindSet
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

/**
 * The host's part: the DI container as the back end builds it, for the connector settings in
 * meta (see [loadConnectorMeta]).
 */
fun backendContainer(meta: ConnectorMeta, lifetime: Lifetime) = DI {
    // The two set bindings are declared in the container that imports the connector modules, so
    // the entries those modules contribute have a set to join; runCommand later picks the compiler
    // keyed by ConnectorType.Snowflake out of the first set.
    bindSet<Pair<ConnectorType, ExpressionCompiler>>()
    bindSet<Pair<ConnectorType, Set<FunctionImpl>>>()
    // One FunctionTable instance backs both bindings, so name lookups through
    // FunctionDeclarationProvider and lookups by declaration in an implementation table resolve
    // against the same declaration objects.
    val table = FunctionTable(primitiveFunctions + mathFunctions + stringFunctions + dateTimeFunctions + aggregationFunctions + convertFunctions)
    bind<FunctionTable>() with singleton { table }
    bind<FunctionDeclarationProvider>() with singleton { table }
    // The system schema is the database name with a suffix, e.g. dbName SALES gives
    // SALES_userdata, the schema the userdata and dropall messages name.
    bind<FlowSettingsManager>() with singleton { FlowSettingsManager(FlowSettings(systemSchema = meta.dbName + "_userdata")) }
    bind<Lifetime>() with singleton { lifetime }
    bind<ConnectorMeta>() with singleton { meta }
    import(snowflakeModule)
    import(snowflakeDesignTimeDbModule)
}

/**
 * The connector settings: the properties file named by the system property backend.config or the
 * environment variable BACKEND_CONFIG (keys host, port, username, password, database, schema,
 * warehouse, jdbcParams); none when neither is set.
 */
fun loadConnectorMeta(): ConnectorMeta {
    // The system property takes precedence; the environment variable is read only when the
    // property is absent.
    val path = System.getProperty("backend.config") ?: System.getenv("BACKEND_CONFIG")
    // With no path the properties stay empty; a path to a missing file fails with an I/O exception
    // rather than a usage error.
    val properties = Properties().apply { path?.let { File(it).reader().use(::load) } }
    // Every key in the file becomes an entry of the settings map, including keys the connector
    // never reads; values are not checked here.
    return ConnectorMeta(ConnectorType.Snowflake, properties.stringPropertyNames().associateWith { properties.getProperty(it) })
}

/** A call argument: a quoted string, a number, true or false, or else a column name. */
fun parseArgument(text: String): ExpressionWithType = when {
    // A quoted string has its outer quotes removed and doubled quotes collapsed, e.g. 'it''s'
    // becomes it's; a lone ' is shorter than two characters and falls through to a column name.
    text.length >= 2 && text.startsWith("'") && text.endsWith("'") ->
        ExpressionWithType(Literal(text.substring(1, text.length - 1).replace("''", "'")), StringType)
    // Only lowercase true and false are booleans; TRUE is taken as a column name.
    text == "true" || text == "false" -> ExpressionWithType(Literal(text.toBoolean()), BooleanType)
    // Whole numbers that fit a Long become integers, e.g. 42; 3.5 and 1e3 are not Longs and are
    // tried as decimals next.
    text.toLongOrNull() != null -> ExpressionWithType(Literal(text.toLong()), IntegerType)
    text.toBigDecimalOrNull() != null -> ExpressionWithType(Literal(text.toBigDecimal()), DecimalType)
    else -> ExpressionWithType(Column(text, StringType.exprTypeToColumnType(true)!!), null)
}

/**
 * Each call opens a new Database for the configured connection, so compile, connect and query each
 * get their own, all tied to the given lifetime.
 */
fun connectorDatabase(meta: ConnectorMeta, lifetime: Lifetime): Database = DatabaseFactory.connect(
    lifetime, SnowflakeDialect, meta.snowflakeDelegate.connectionUrl(), meta.username, meta.password
) { snowflakeConnectionSetup(meta, it) }

/** Runs one command and returns its output. */
fun runCommand(args: List<String>, meta: ConnectorMeta, lifetime: Lifetime): String {
    // The container is rebuilt for every command, so singletons are not shared between runs.
    val di = backendContainer(meta, lifetime)
    // Lazy, so only compile and connect resolve the compiler; getValue throws when no module
    // registered a Snowflake entry.
    val compiler by lazy { di.direct.instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap().getValue(ConnectorType.Snowflake) }
    return when (args.firstOrNull()) {
        "compile" -> {
            // A failed require throws IllegalArgumentException, which main prints as an error and
            // exits with status 1.
            require(args.size >= 2) { "compile needs a function name" }
            // E.g. compile upper 'abc' name passes a String literal abc and a column name with no
            // type, and prints the rendered SQL call.
            compiler.compileFunctionCall(args[1], args.drop(2).map(::parseArgument)).toSQL(connectorDatabase(meta, lifetime))
        }
        "userdata" -> runBlocking { di.direct.instance<ExecutionDB>().createTablesOrUpdate() }.let { "userdata tables ready in ${meta.dbName}_userdata" }
        "dropall" -> di.direct.instance<ExecutionDB>().dropAll().let { "dropped ${meta.dbName}_userdata" }
        "connect" -> {
            val connector = SnowflakeConnectorImpl(connectorDatabase(meta, lifetime), meta, compiler)
            val systemSchema = di.direct.instance<FlowSettingsManager>().flowSettings.systemSchema
            // use closes the connection after the message is built; catalog and schema are read
            // back from the JDBC connection, so they show what the session actually ended up with.
            connector.openConnection(meta.dbName, meta.getSingleValue("schema"), systemSchema).use { "connected to ${it.connection.catalog}.${it.connection.schema}" }
        }
        "query" -> connectorDatabase(meta, lifetime).query(args.drop(1).joinToString(" ")).joinToString("\n") { it.joinToString("\t") }
        else -> throw IllegalArgumentException("Usage: compile FUNCTION ARG… | userdata | dropall | connect | query SQL")
    }
}

fun main(args: Array<String>) {
    val lifetime = Lifetime()
    // Only IllegalArgumentException becomes an error message; any other exception propagates out
    // of main.
    try {
        println(runCommand(args.toList(), loadConnectorMeta(), lifetime))
    } catch (e: IllegalArgumentException) {
        System.err.println("error: ${e.message}")
        exitProcess(1)
    } finally {
        // On normal return or on a propagating exception, the lifetime is terminated here.
        lifetime.terminate()
    }
}
