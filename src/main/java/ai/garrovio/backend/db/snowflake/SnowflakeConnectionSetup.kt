/*
 * Installs a fixed set of Java UDFs into a Snowflake schema once per schema and connection string.
 * setupSnowflakeUdfs resolves the target database. It then calls uploadAndCreateFunctions, which
 * copies the jar and zoneinfo.zip from classpath resources into a temp directory and PUTs them to
 * the user stage when missing or outdated. It then reads INFORMATION_SCHEMA to find functions
 * already bound to the jar and creates only the rest. A process-wide set of cache keys and a
 * cached temp directory are shared across calls, and a key is stored only after a setup attempt
 * completes without throwing.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.common.tools.files.copyResourceToAppData
import ai.garrovio.backend.common.tools.files.createTempDirectory
import ai.garrovio.backend.common.tools.files.exists
import ai.garrovio.types.connectors.ConnectorMeta

import io.github.oshai.kotlinlogging.KotlinLogging

import java.sql.Connection
import java.sql.ResultSet

import kotlinx.io.files.Path

import net.snowflake.client.jdbc.SnowflakeConnectionV1

val logger = KotlinLogging.logger {}

internal fun snowflakeConnectionSetup(connectorMeta: ConnectorMeta?, connection: Connection) {
    // No extra connection setup is needed for Snowflake
}

/**
 * Entries are only ever added, never removed, so each key triggers at most one completed setup for
 * the life of the process.
 */
val udfAlreadyInstalledCache = mutableSetOf<String>()

internal const val javaVersion = 17

internal fun setupSnowflakeUdfs(connection: Connection, schemaName: String, catalogName: String?) {
    val sfSession = connection.unwrap(SnowflakeConnectionV1::class.java).sfSession
    // Schema name and connection string are concatenated with no separator, e.g. schema "S" and
    // string "acct" give "Sacct".
    val cacheKey = schemaName + sfSession.snowflakeConnectionString
    if (cacheKey in udfAlreadyInstalledCache) {
        return
    }

    logger.info { "Setup UDF for new snowflake connection" }

    // An empty catalogName is treated like null and falls back to current_database(); if that also
    // gives null, setup stops without caching the key.
    val currentDatabase = catalogName?.takeIf { it.isNotEmpty() }
        ?: getCurrentDatabase(connection)
        ?: run {
            logger.error { "Database not set" }
            return
        }

    // Any exception is logged and swallowed, and the early return skips caching, so the next call
    // for the same key retries the whole setup.
    try {
        uploadAndCreateFunctions(currentDatabase, schemaName, connection)
    } catch (e: Exception) {
        logger.error { "Error setting up snowflake UDF: ${e.message}" }
        return
    }

    udfAlreadyInstalledCache.add(cacheKey)
}

/**
 * Names are uppercased later to compare with INFORMATION_SCHEMA; the two date parsers additionally
 * import zoneinfo.zip from the stage.
 */
val functions: List<SnowflakeUDF> by lazy {
    listOf(
        SnowflakeUDF(
            name = "regexp_split",
            parameters = listOf("input varchar", "delimiter varchar", "isCaseSensitive boolean", "maxNumberOfChunks integer"),
            returnType = "array"
        ),
        SnowflakeUDF(
            name = "regexp_matches",
            parameters = listOf("input varchar", "pattern varchar", "isCaseSensitive boolean"),
            returnType = "array"
        ),
        SnowflakeUDF(
            name = "parseDateTime",
            parameters = listOf("str varchar", "formatTemplate varchar", "location varchar"),
            returnType = "timestamp_tz",
            imports = listOf("${garrovioUdfFolderInSnowflake}/zoneinfo.zip")
        ),
        SnowflakeUDF(
            name = "parseDate",
            parameters = listOf("str varchar", "formatTemplate varchar", "location varchar"),
            returnType = "date",
            imports = listOf("${garrovioUdfFolderInSnowflake}/zoneinfo.zip")
        )
    )
}

const val udfFileName = "udf-0.1.0.jar"
const val garrovioUdfFolder = "garrovio/udf"
const val garrovioUdfFolderInSnowflake = "@~/${garrovioUdfFolder}"

private fun uploadAndCreateFunctions(currentDatabase: String, schemaName: String, connection: Connection) {
    // Database "DB" with schema "S" gives "DB"."S"; an empty database with "S" gives "S"; both
    // empty give an empty path, which skips CREATE SCHEMA below.
    val path = when {
        currentDatabase.isEmpty() && schemaName.isNotEmpty() -> """"$schemaName""""
        currentDatabase.isEmpty() && schemaName.isEmpty() -> ""
        else -> """"$currentDatabase"."$schemaName""""
    }

    val tempFolderWithUdf = createTempDirWithUdf(udfFileName)

    // Any listed match counts as uploaded, so an existing zoneinfo.zip is kept whatever its
    // contents.
    val zoneInfoListing: ResultSet = connection.prepareStatement("list ${garrovioUdfFolderInSnowflake} PATTERN = 'garrovio/udf/zoneinfo\\.zip.*'").executeQuery()
    val zoneInfoUploaded = zoneInfoListing.next()
    zoneInfoListing.statement.close()
    when {
        zoneInfoUploaded -> {
            //old zoneinfo
        }
        else -> {
            val zoneinfoPath = Path(tempFolderWithUdf, "zoneinfo.zip")
            // AUTO_COMPRESS=FALSE keeps the stored name zoneinfo.zip, matching the imports
            // declared in functions.
            val putQuery = "PUT file://$zoneinfoPath ${garrovioUdfFolderInSnowflake} AUTO_COMPRESS=FALSE;"
            connection.prepareStatement(putQuery).use { it.execute() }
            logger.info { "Uploaded new zoneinfo.zip" }
        }
    }

    //upload file if not uploaded
    val udfListing: ResultSet = connection.prepareStatement("list ${garrovioUdfFolderInSnowflake} PATTERN = 'garrovio/udf/udf.*\\.jar\\.gz'").executeQuery()
    val uploadedFile = udfListing.next()
    // PUT without AUTO_COMPRESS stores the jar gzipped, e.g. garrovio/udf/udf-0.1.0.jar.gz; only
    // the first listed match is compared, and any other name counts as an old version.
    val uploadUpdatedVersion = uploadedFile && udfListing.getString("name") != "${garrovioUdfFolder}/${udfFileName}.gz"
    udfListing.statement.close()

    //remove old version
    if (uploadUpdatedVersion) {
        // The same pattern as the listing removes every matching jar, not only the first one
        // compared above.
        connection.prepareStatement("REMOVE ${garrovioUdfFolderInSnowflake} PATTERN = 'garrovio/udf/udf.*\\.jar\\.gz'").use { it.execute() }
        logger.info { "Removed old snowflake UDF" }
    }

    //upload new version
    if (!uploadedFile || uploadUpdatedVersion) {
        val jarPath = Path(tempFolderWithUdf, udfFileName)
        connection.prepareStatement("PUT file://$jarPath ${garrovioUdfFolderInSnowflake};").use { it.execute() }
        logger.info { "Uploaded new snowflake UDF: $udfFileName" }
    }

    val fullUdfImportPath = "${garrovioUdfFolderInSnowflake}/${udfFileName}"
    //query exist methods
    val functionsToCheck = functions.joinToString { "'${it.name.uppercase()}'" }
    val query = """select * from INFORMATION_SCHEMA.FUNCTIONS 
                    where FUNCTION_NAME in ($functionsToCheck) 
                    and FUNCTION_CATALOG = ? 
                    and FUNCTION_SCHEMA = ? 
                    and CONTAINS(IMPORTS, '${fullUdfImportPath}');
                """.trimIndent()
    // Catalog and schema are bound as parameters. Only functions whose IMPORTS mention the current
    // jar path count as existing, so functions bound to another jar name go through creationSql
    // again.
    val functionListing: ResultSet = connection.prepareStatement(query).apply {
        setString(1, currentDatabase)
        setString(2, schemaName)
    }.executeQuery()
    val existFunctions = buildSet {
        while (functionListing.next())
            add(functionListing.getString("FUNCTION_NAME"))
    }
    functionListing.statement.close()

    if (path.isNotEmpty()) {
        // The schema must exist before functions can be created in it.
        connection.prepareStatement("CREATE SCHEMA IF NOT EXISTS $path").use { it.execute() }
    }

    //create methods
    functions.filterNot { existFunctions.contains(it.name.uppercase()) }.forEach {
        val creationQuery = it.creationSql(path, fullUdfImportPath)
        connection.prepareStatement(creationQuery).use { it.execute() }
    }
}

/**
 * Holds the last prepared directory so resources are copied once per process while the files
 * remain on disk.
 */
private var tempUdfDir: Path? = null
private fun createTempDirWithUdf(udfFileName: String): Path {
    val udfFiles = listOf(udfFileName, "zoneinfo.zip")
    // The cached directory is reused only if both the jar and zoneinfo.zip still exist in it;
    // otherwise a fresh directory is created and both resources are copied in.
    val updatedTempUdfDir = tempUdfDir?.takeIf { tempUdfDir -> udfFiles.all { Path(tempUdfDir, it).exists() } } ?: run {
        val newTempDir = createTempDirectory("udf-snowflake")
        udfFiles.forEach { udfFile ->
            val resourcePath = Path("udf", "snowflake", udfFile)
            val appDataPath = Path(newTempDir, udfFile)
            copyResourceToAppData(resourcePath, appDataPath)
        }
        newTempDir
    }
    tempUdfDir = updatedTempUdfDir
    return updatedTempUdfDir
}

/**
 * Returns null when there is no row or the value is null. An empty string is logged but still
 * returned, which makes the path use the schema alone.
 */
private fun getCurrentDatabase(connection: Connection): String? {
    connection.prepareStatement("select current_database()").use { statement -> statement.executeQuery().takeIf { it.next() }?.let { resultSet ->
        with(resultSet.getString(1)) {
            when {
                this == null -> Unit
                else -> {
                    if (this.isEmpty()) logger.error { "current_database returned empty value" }
                    return this
                }
            }
        }
    } }

    return null
}
