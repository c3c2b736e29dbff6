// A stand-in for Snowflake used by the project's start and tests; not part of the product. It speaks the JDBC driver's
// REST protocol on 127.0.0.1 and runs the SQL on embedded H2. It records CREATE FUNCTION but does not run Java UDFs.
package stubs.snowflake

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.snowflake.client.jdbc.internal.fasterxml.jackson.databind.JsonNode
import net.snowflake.client.jdbc.internal.fasterxml.jackson.databind.ObjectMapper
import java.math.BigDecimal
import java.net.*
import java.nio.file.*
import java.security.MessageDigest
import java.sql.*
import java.sql.Types.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlin.text.Charsets.UTF_8

/** Snowflake's CONTAINS(a, b), called from H2 as STANDIN_CATALOG.CONTAINS. */
fun standinContains(a: String?, b: String?) = if (a == null || b == null) null else a.contains(b)

/** SQL token: S string literal (unescaped), Q quoted identifier (unquoted), I word, W blank/comment, O other char. */
private class Tok(var kind: Char, var text: String)
private class Session(val conn: Connection, var db: String?, var schema: String?, var warehouse: String?)

private const val OK = "Statement executed successfully."
private const val FN = "STANDIN_CATALOG.FUNCTIONS"
private const val LTZ = "TIMESTAMP(8) WITH TIME ZONE" // H2 has no LTZ: scale 8 marks it
private val TS_TYPES = mapOf("TIMESTAMP_LTZ" to LTZ, "TIMESTAMP_TZ" to "TIMESTAMP(9) WITH TIME ZONE", "TIMESTAMP_NTZ" to "TIMESTAMP(9)")
/**
 * Every session reports TIMEZONE as UTC, whereas Snowflake's default for that parameter is
 * America/Los_Angeles.
 */
private val PARAMS = listOf("AUTOCOMMIT" to true, "TIMEZONE" to "UTC", "DATE_OUTPUT_FORMAT" to "YYYY-MM-DD",
    "TIME_OUTPUT_FORMAT" to "HH24:MI:SS", "TIMESTAMP_OUTPUT_FORMAT" to "YYYY-MM-DD HH24:MI:SS.FF3 TZHTZM",
    "TIMESTAMP_NTZ_OUTPUT_FORMAT" to "YYYY-MM-DD HH24:MI:SS.FF3").map { mapOf("name" to it.first, "value" to it.second) }

class SnowflakeStandIn(port: Int, dataDir: Path) : AutoCloseable {
    private val json = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 50)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val databases = ConcurrentHashMap.newKeySet<String>() // upper-cased names seen at login, USE, CREATE DATABASE
    private val dir = dataDir.toAbsolutePath().normalize()
    private lateinit var admin: Connection
    val port: Int get() = server.address.port
    val stageDir: Path = dir.resolve("stage")

    fun start(): SnowflakeStandIn {
        Files.createDirectories(stageDir)
        admin = DriverManager.getConnection("jdbc:h2:file:$dir/h2")
        listOf("CREATE SCHEMA IF NOT EXISTS STANDIN_CATALOG", "CREATE TABLE IF NOT EXISTS $FN (FUNCTION_CATALOG VARCHAR, FUNCTION_SCHEMA VARCHAR, " +
            "FUNCTION_NAME VARCHAR, ARGUMENTS VARCHAR, DATA_TYPE VARCHAR, FUNCTION_LANGUAGE VARCHAR, IMPORTS VARCHAR, HANDLER VARCHAR)",
            "CREATE ALIAS IF NOT EXISTS STANDIN_CATALOG.CONTAINS FOR 'stubs.snowflake.SnowflakeStandInKt.standinContains'").forEach { admin.exec(it) }
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { System.err.println("stand-in: $it") } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        sessions.values.forEach { runCatching { it.conn.close() } }
        sessions.clear()
        runCatching { admin.close() }
    }

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), UTF_8) to URLDecoder.decode(it.substringAfter("="), UTF_8) }
        var bytes = ex.requestBody.readAllBytes()
        if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) bytes = GZIPInputStream(bytes.inputStream()).readAllBytes()
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter("Token=\"", "")?.substringBefore("\"") ?: ""
        val answer = runCatching {
            when (ex.requestURI.path) {
                "/session/v1/login-request" -> login(q)
                "/queries/v1/query-request" -> sessions[token]?.let { s -> synchronized(s) { query(s, json.readTree(bytes)) } }
                    ?: error("Session no longer exists.", "08001")
                "/session" -> { if (q["delete"] == "true") sessions.remove(token)?.let { runCatching { it.conn.close() } }; mapOf("success" to true) }
                else -> { System.err.println("stand-in: unhandled ${ex.requestMethod} ${ex.requestURI}"); mapOf("success" to true) }
            }
        }.getOrElse { error(it.toString(), "XX000") }
        val out = json.writeValueAsBytes(answer)
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    /**
     * The credentials in the login request are never read, so any username and password are
     * accepted; Snowflake rejects a login with wrong credentials.
     */
    private fun login(q: Map<String, String>): Any {
        val conn = DriverManager.getConnection("jdbc:h2:file:$dir/h2").apply { autoCommit = true; exec("SET TIME ZONE 'UTC'") }
        val schema = q["schemaName"]?.let { s -> listOf(s, s.uppercase()).firstOrNull { conn.exec(SCHEMA_EXISTS, it) } }
        val s = Session(conn, null, null, q["warehouse"])
        q["databaseName"]?.let { setDb(s, it) }
        schema?.let { setSchema(s, it) }
        val token = UUID.randomUUID().toString()
        sessions[token] = s
        return mapOf("success" to true, "data" to mapOf("token" to token, "masterToken" to "master-$token",
            "sessionId" to System.nanoTime(), "parameters" to PARAMS, "sessionInfo" to
                mapOf("databaseName" to s.db, "schemaName" to schema, "warehouseName" to s.warehouse, "roleName" to "PUBLIC")))
    }

    /**
     * Every failure gets error code 002003 here whatever its cause, whereas Snowflake uses
     * different codes for different errors.
     */
    private fun error(msg: String, sqlState: String) =
        mapOf("success" to false, "code" to "002003", "message" to msg, "data" to mapOf("sqlState" to sqlState, "errorCode" to "002003"))

    private fun query(s: Session, body: JsonNode): Any {
        val sql = body.path("sqlText").asText().replace(Regex("[;\\s]+$"), "").trim()
        return try {
            val toks = tokenize(sql)
            val sig = toks.filter { it.kind != 'W' }
            val first = sig.firstOrNull()?.text?.uppercase() ?: ""
            // A describe-only request gets no column metadata here, unlike Snowflake, which
            // describes the statement's result columns.
            if (body.path("describeOnly").asBoolean()) return result(s, listOf(), listOf(), typeOf(first), mapOf("arrayBindSupported" to true))
            when {
                first == "PUT" -> put(sql)
                first in setOf("LIST", "LS", "REMOVE", "RM") -> stage(s, sql, sig, first.startsWith("R"))
                first == "USE" -> use(s, sig)
                // The driver's setAutoCommit, commit() and rollback() become these statements.
                first == "ALTER" && sig.getOrNull(1)?.text.equals("SESSION", true) && sig.any { it.text.equals("AUTOCOMMIT", true) } ->
                    status(s, OK).also { s.conn.autoCommit = sig.last().text.equals("TRUE", true) }
                first == "COMMIT" || first == "ROLLBACK" -> status(s, OK).also { if (first == "COMMIT") s.conn.commit() else s.conn.rollback() }
                (first == "CREATE" || first == "DROP") && sig.take(4).any { it.kind == 'I' && it.text.equals("DATABASE", true) } -> {
                    // CREATE and DROP DATABASE only add or remove a name in this set; no objects
                    // are made or removed. In Snowflake, DROP DATABASE drops all of its schemas
                    // and their contents.
                    val name = name(sig.last { it.kind in "IQ" }).uppercase()
                    if (first == "CREATE") databases += name else databases -= name
                    status(s, OK)
                }
                first == "CREATE" && sig.take(5).any { it.kind == 'I' && it.text.equals("FUNCTION", true) } -> createFunction(s, toks, sig)
                Regex("(?i)select\\s+current_database\\s*\\(\\s*\\)").matches(sql) ->
                    result(s, listOf(col("CURRENT_DATABASE()")), listOf(listOf(s.db)), 4096)
                else -> h2(s, toks, sig, first, body.path("bindings"))
            }
        } catch (e: SQLException) {
            error(e.message ?: "SQL error", e.sqlState ?: "42000")
        }
    }

    private fun typeOf(first: String) = DML[first]?.first ?: if (first in setOf("SELECT", "WITH", "SHOW", "DESC", "DESCRIBE", "VALUES")) 4096 else 24576

    private fun col(name: String, type: String = "text", scale: Int = 0) = mapOf("name" to name, "type" to type, "scale" to scale, "precision" to 38, "nullable" to true)

    private fun result(s: Session, cols: List<Map<String, Any?>>, rows: List<List<String?>>, type: Int, extra: Map<String, Any> = mapOf()) =
        mapOf("success" to true, "data" to mapOf("parameters" to PARAMS, "rowtype" to cols, "rowset" to rows,
            "queryId" to UUID.randomUUID().toString(), "finalDatabaseName" to s.db, "finalSchemaName" to s.schema,
            "finalWarehouseName" to s.warehouse, "statementTypeId" to type, "version" to 1) + extra)

    private fun status(s: Session, text: String) = result(s, listOf(col("status")), listOf(listOf(text)), 24576)

    private fun setDb(s: Session, db: String) { s.db = db; databases += db.uppercase() }
    private fun setSchema(s: Session, schema: String) { s.conn.exec("SET SCHEMA " + render(Tok('Q', schema))); s.schema = schema }

    private fun use(s: Session, sig: List<Tok>): Any {
        val kind = sig.getOrNull(1)?.text?.uppercase()?.takeIf { sig[1].kind == 'I' && it in setOf("WAREHOUSE", "DATABASE", "SCHEMA", "ROLE") }
        val parts = sig.drop(if (kind == null) 1 else 2).filter { it.kind != 'O' }.map(::name)
        // USE DATABASE accepts any name without checking that it exists, and USE ROLE is accepted
        // but changes nothing. Snowflake fails on a database that does not exist and does switch
        // the session's role.
        when (kind ?: if (parts.size > 1) "SCHEMA" else "DATABASE") {
            "DATABASE" -> { setDb(s, parts[0]); if (s.conn.exec(SCHEMA_EXISTS, "PUBLIC")) setSchema(s, "PUBLIC") }
            "SCHEMA" -> {
                if (!s.conn.exec(SCHEMA_EXISTS, parts.last())) throw SQLException("Object does not exist, or operation cannot be performed.", "02000")
                if (parts.size > 1) setDb(s, parts[0])
                setSchema(s, parts.last())
            }
            "WAREHOUSE" -> s.warehouse = parts[0]
        }
        return status(s, OK)
    }

    private fun put(sql: String): Any {
        val m = Regex("(?is)PUT\\s+'?file://([^'\\s]+)'?\\s+'?@~/?([^'\\s]*)'?(.*)").matchEntire(sql)
            ?: throw SQLException("PUT needs file://<path> @~/<folder>", "42000")
        val folder = stageDir.resolve(m.groupValues[2].trim('/')).normalize()
        Files.createDirectories(folder)
        // The reply always sets overwrite and one parallel stream, and of the statement's options
        // only AUTO_COMPRESS is read. In Snowflake, PUT's OVERWRITE defaults to FALSE and PARALLEL
        // to 4.
        return mapOf("success" to true, "data" to mapOf("command" to "UPLOAD", "src_locations" to listOf(m.groupValues[1]),
            "autoCompress" to !Regex("(?i)AUTO_COMPRESS\\s*=\\s*FALSE").containsMatchIn(m.groupValues[3]), "parallel" to 1, "overwrite" to true,
            "stageInfo" to mapOf("locationType" to "LOCAL_FS", "location" to folder.toString(), "creds" to mapOf<String, String>())))
    }

    private fun stage(s: Session, sql: String, sig: List<Tok>, remove: Boolean): Any {
        val prefix = Regex("(?is)\\S+\\s+'?@~/?([^'\\s]*)'?.*").matchEntire(sql)?.groupValues?.get(1)
            ?: throw SQLException("Only the user stage @~ is known here", "42000")
        val pi = sig.indexOfFirst { it.kind == 'I' && it.text.equals("PATTERN", true) }
        val pattern = if (pi < 0) null else Regex(sig.drop(pi).firstOrNull { it.kind == 'S' }?.text ?: "")
        val files = Files.walk(stageDir).use { w -> w.filter { Files.isRegularFile(it) }.toList() }
            .map { stageDir.relativize(it).joinToString("/") to it }
            .filter { (n, _) -> n.startsWith(prefix) && pattern?.matches(n) != false }.sortedBy { it.first }
        if (remove) {
            files.forEach { Files.deleteIfExists(it.second) }
            return result(s, listOf(col("name"), col("result")), files.map { listOf(it.first, "removed") }, 4096)
        }
        val rows = files.map { (n, p) ->
            listOf(n, Files.size(p).toString(), MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)).joinToString("") { "%02x".format(it) },
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(p).toInstant().atOffset(ZoneOffset.UTC)))
        }
        return result(s, listOf(col("name"), col("size", "fixed"), col("md5"), col("last_modified")), rows, 4096)
    }

    /**
     * Snowflake instead fails a plain CREATE FUNCTION when a function with the same name and
     * argument types already exists.
     */
    private fun createFunction(s: Session, toks: List<Tok>, sig: List<Tok>): Any { // CREATE [OR REPLACE] both replace
        fun from(w: String) = sig.indexOfFirst { it.kind == 'I' && it.text.equals(w, true) }.let { if (it < 0) listOf() else sig.drop(it + 1) }
        val parts = from("FUNCTION").takeWhile { it.text != "(" }.filter { it.kind == 'Q' || it.kind == 'I' && it.text.uppercase() !in NOISE }.map(::name)
        val m = Regex("(?i)\\((.*?)\\) ?RETURNS (.+?) (LANGUAGE|NOT|NULL)\\b")
            .find(toks.joinToString("") { render(it) }.replace(Regex("\\s+"), " ")) ?: throw SQLException("No RETURNS", "42000")
        val (name, schema) = parts.last() to (parts.getOrNull(parts.size - 2) ?: s.schema)
        if (schema == null || !s.conn.exec(SCHEMA_EXISTS, schema)) throw SQLException("Schema '$schema' does not exist or not authorized.", "02000")
        val key = arrayOf(parts.getOrNull(parts.size - 3) ?: s.db, schema, name, "(" + m.groupValues[1].trim() + ")")
        s.conn.exec("DELETE FROM $FN WHERE FUNCTION_CATALOG IS NOT DISTINCT FROM ? AND FUNCTION_SCHEMA = ? AND FUNCTION_NAME = ? AND ARGUMENTS = ?", *key)
        s.conn.exec("INSERT INTO $FN VALUES (?, ?, ?, ?, ?, ?, ?, ?)", *key, m.groupValues[2].uppercase(), from("LANGUAGE").firstOrNull()?.text?.uppercase(),
            from("IMPORTS").takeWhile { it.text != ")" }.filter { it.kind == 'S' }.joinToString(", ", "[", "]") { it.text },
            from("HANDLER").firstOrNull { it.kind == 'S' }?.text)
        return status(s, "Function $name successfully created.")
    }

    private fun h2(s: Session, toks: List<Tok>, sig0: List<Tok>, first: String, bindings: JsonNode): Any {
        rewrite(sig0)
        val sig = toks.filter { it.kind != 'W' }
        val k = sig.indexOfFirst { it.kind == 'I' && it.text.equals("SCHEMA", true) } // CREATE/DROP SCHEMA: see below
        val target = if ((first == "CREATE" || first == "DROP") && k in 1..3)
            sig.drop(k + 1).firstOrNull { it.kind == 'Q' || it.kind == 'I' && it.text.uppercase() !in NOISE }?.let(::name) else null
        val existed = target != null && s.conn.exec(SCHEMA_EXISTS, target)
        val binds = bindings.fields().asSequence().sortedBy { it.key.toInt() }.map { it.value }.toList()
        s.conn.prepareStatement(toks.joinToString("") { render(it) }).use { ps ->
            val n = binds.firstOrNull { it.path("value").isArray }?.path("value")?.size() // array binds: one batch
            for (r in 0 until (n ?: 1)) {
                binds.forEachIndexed { i, b -> bind(ps, i + 1, b.path("type").asText(), b.path("value").let { v -> if (n == null) v else v.get(r) }) }
                if (n != null) ps.addBatch()
            }
            val count = if (n != null) ps.executeBatch().sumOf { maxOf(it, 0).toLong() } else if (ps.execute()) return ps.resultSet.use { rows(s, it) } else ps.largeUpdateCount
            if (first == "DROP" && target != null) s.conn.exec("DELETE FROM $FN WHERE FUNCTION_SCHEMA = ?", target) // its functions go too
            else if (target != null && !existed) setSchema(s, target) // as in Snowflake, a new schema becomes current
            val (type, label) = DML[first] ?: return status(s, OK)
            return result(s, listOf(col("number of rows $label", "fixed")), listOf(listOf(count.toString())), type)
        }
    }

    private fun bind(ps: PreparedStatement, i: Int, type: String, v: JsonNode?) {
        val t = if (v == null || v.isNull) null else v.asText()
        when {
            t == null -> ps.setObject(i, null)
            type == "FIXED" -> ps.setBigDecimal(i, BigDecimal(t))
            type == "REAL" -> ps.setDouble(i, t.toDouble())
            type == "BOOLEAN" -> ps.setBoolean(i, t.equals("true", true) || t == "1")
            type == "DATE" -> ps.setObject(i, LocalDate.ofEpochDay(Math.floorDiv(t.toLong(), 86_400_000L)))
            type == "TIME" -> ps.setObject(i, LocalTime.ofNanoOfDay(t.toLong()))
            type.startsWith("TIMESTAMP") -> { // epoch nanoseconds [offset minutes + 1440]
                val instant = Instant.ofEpochSecond(0, t.substringBefore(' ').toLong())
                val offset = if (' ' in t) ZoneOffset.ofTotalSeconds((t.substringAfter(' ').toInt() - 1440) * 60) else ZoneOffset.UTC
                ps.setObject(i, if (type == "TIMESTAMP_NTZ") LocalDateTime.ofInstant(instant, ZoneOffset.UTC) else instant.atOffset(offset))
            }
            else -> ps.setString(i, t)
        }
    }

    private fun rows(s: Session, rs: ResultSet): Any {
        val md = rs.metaData
        val cols = (1..md.columnCount).map { i ->
            val type = when (md.getColumnType(i)) {
                TINYINT, SMALLINT, INTEGER, BIGINT, NUMERIC, DECIMAL -> "fixed"
                BOOLEAN -> "boolean"
                DATE -> "date"
                TIME -> "time"
                TIMESTAMP -> "timestamp_ntz"
                TIMESTAMP_WITH_TIMEZONE -> if (md.getScale(i) == 8) "timestamp_ltz" else "timestamp_tz"
                REAL, FLOAT, DOUBLE -> "real"
                else -> "text"
            }
            col(md.getColumnLabel(i), type, if (type == "fixed") md.getScale(i) else 9)
        }
        val out = mutableListOf<List<String?>>()
        while (rs.next()) out += cols.indices.map { i -> if (rs.getObject(i + 1) == null) null else cell(rs, i + 1, cols[i]["type"] as String) }
        return result(s, cols, out, 4096)
    }

    private fun cell(rs: ResultSet, i: Int, type: String): String = when (type) {
        "fixed" -> rs.getBigDecimal(i).toPlainString()
        "date" -> rs.getObject(i, LocalDate::class.java).toEpochDay().toString()
        "time" -> BigDecimal.valueOf(rs.getObject(i, LocalTime::class.java).toNanoOfDay(), 9).toPlainString()
        "timestamp_ntz" -> seconds(rs.getObject(i, LocalDateTime::class.java).toInstant(ZoneOffset.UTC))
        "timestamp_ltz" -> seconds(rs.getObject(i, OffsetDateTime::class.java).toInstant())
        "timestamp_tz" -> rs.getObject(i, OffsetDateTime::class.java).let { "${seconds(it.toInstant())} ${it.offset.totalSeconds / 60 + 1440}" }
        else -> rs.getString(i)
    }

    private fun seconds(t: Instant) = BigDecimal.valueOf(t.epochSecond).add(BigDecimal.valueOf(t.nano.toLong(), 9)).toPlainString()

    /** In place, for H2: drops database qualifiers; INFORMATION_SCHEMA.FUNCTIONS, CONTAINS and the timestamp types become H2's. */
    private fun rewrite(sig: List<Tok>) {
        fun isName(j: Int) = j in sig.indices && sig[j].kind in "IQ"
        fun isDot(j: Int) = j in sig.indices && sig[j].kind == 'O' && sig[j].text == "."
        fun blank(t: Tok) { t.kind = 'W'; t.text = "" }
        val ddl = sig.firstOrNull()?.text?.uppercase() in setOf("CREATE", "ALTER")
        for (i in sig.indices) {
            val t = sig[i]
            val up = t.text.uppercase()
            val (prev, next) = sig.getOrNull(i - 1) to sig.getOrNull(i + 1)
            // Database qualifiers are dropped, so every database shares one set of schemas in the
            // single H2 store, whereas in Snowflake each database holds its own schemas.
            if (isName(i) && !isDot(i - 1) && isDot(i + 1) && isName(i + 2) && name(t).uppercase() in databases) {
                var p = i - 1 // db.schema.x anywhere; db.schema after SCHEMA [IF [NOT] EXISTS]
                while (p >= 0 && sig[p].kind == 'I' && sig[p].text.uppercase() in NOISE) p--
                if (p >= 0 && sig[p].kind == 'I' && sig[p].text.equals("SCHEMA", true) || isDot(i + 3) && isName(i + 4)) { blank(t); blank(next!!); continue }
            }
            if (isName(i) && name(t) == "INFORMATION_SCHEMA" && isDot(i + 1) && isName(i + 2) && name(sig[i + 2]) == "FUNCTIONS") {
                t.kind = 'I'; t.text = "STANDIN_CATALOG"
            } else if (t.kind != 'I' || isDot(i - 1)) continue
            else if (up == "CONTAINS" && next?.text == "(") t.text = "STANDIN_CATALOG.CONTAINS"
            else if (up in TS_TYPES) {
                t.text = TS_TYPES.getValue(up)
                if (next?.text == "(" && sig.getOrNull(i + 3)?.text == ")") (i + 1..i + 3).forEach { blank(sig[it]) }
            } else if ((up == "TIME" || up == "TIMESTAMP") && next?.text?.uppercase() !in setOf("(", "WITH", "WITHOUT", "ZONE") && next?.kind != 'S' &&
                (prev?.text == ":" || prev?.text.equals("AS", true) && next?.text == ")" || ddl && prev != null && prev.kind in "IQ" && prev.text.uppercase() !in setOf("WITH", "COLUMN"))
            ) t.text = "$up(9)" // where a type stands: Snowflake keeps nanoseconds, H2's default scales are 0 and 6
        }
    }
}

/**
 * MERGE reports a single count labelled inserted here, whereas Snowflake's MERGE result has
 * separate columns for the rows inserted, updated and deleted.
 */
private val DML = mapOf("INSERT" to (12544 to "inserted"), "UPDATE" to (12800 to "updated"), "DELETE" to (13056 to "deleted"), "MERGE" to (13312 to "inserted"))
private val NOISE = setOf("IF", "NOT", "EXISTS")
private const val SCHEMA_EXISTS = "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?"

/** Runs [sql] with string parameters; true when it gave a row. */
private fun Connection.exec(sql: String, vararg args: String?): Boolean = prepareStatement(sql).use { ps ->
    args.forEachIndexed { i, a -> ps.setString(i + 1, a) }
    ps.execute() && ps.resultSet.use { it.next() }
}

private fun name(t: Tok) = if (t.kind == 'Q') t.text else t.text.uppercase()
private fun render(t: Tok) = when (t.kind) { 'S' -> "'" + t.text.replace("'", "''") + "'"; 'Q' -> "\"" + t.text.replace("\"", "\"\"") + "\""; else -> t.text }

private val TOKEN = Regex("""'(?:[^'\\]++|\\.|'')*+'?|"(?:[^"]++|"")*+"?|--[^\n]*|/\*.*?(?:\*/|$)|\s+|[\w$]+|.""", RegexOption.DOT_MATCHES_ALL)
private val ESCAPE = Regex("""\\(.)|''""", RegexOption.DOT_MATCHES_ALL)

/** Splits Snowflake SQL; string literals get Snowflake's backslash escapes applied. */
private fun tokenize(sql: String): List<Tok> = TOKEN.findAll(sql).map { it.value }.map { v ->
    val inner = v.drop(1).dropLast(1)
    when {
        v[0] == '\'' -> Tok('S', ESCAPE.replace(inner) { m ->
            when (val e = m.groupValues[1]) { "" -> "'"; "n" -> "\n"; "t" -> "\t"; "r" -> "\r"; "b" -> "\b"; "f" -> "\u000c"; "0" -> "\u0000"; else -> e }
        })
        v[0] == '"' -> Tok('Q', inner.replace("\"\"", "\""))
        v.startsWith("--") || v.startsWith("/*") || v.isBlank() -> Tok('W', v)
        v[0].isLetterOrDigit() || v[0] == '_' -> Tok('I', v)
        else -> Tok('O', v)
    }
}.toList()

fun main() {
    val port = (System.getProperty("standin.port") ?: System.getenv("STANDIN_PORT") ?: "8085").toInt()
    val dir = Paths.get(System.getProperty("standin.dir") ?: System.getenv("STANDIN_DIR") ?: "./target/standin").toAbsolutePath().normalize()
    val standIn = SnowflakeStandIn(port, dir).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    println("Snowflake stand-in on 127.0.0.1:${standIn.port}, data in $dir")
    Thread.currentThread().join()
}
