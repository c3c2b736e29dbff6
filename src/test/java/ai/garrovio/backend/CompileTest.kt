/*
 * Compiles function calls with the Snowflake expression compiler taken from the backend container,
 * renders them through a connector database and compares the exact SQL text. Arguments are written
 * as source text and made into expressions by parseArgument: bare names become quoted columns,
 * quoted text becomes string literals, and numbers and true/false stay literal. The later cases
 * call the dialect, the data type provider and the function provider directly.
 */
package ai.garrovio.backend

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.snowflake.SnowflakeDataTypeProvider
import ai.garrovio.backend.db.snowflake.SnowflakeDialect
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.graph.expression.DateType
import ai.garrovio.types.graph.expression.IntegerType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kodein.di.direct
import org.kodein.di.instance

/** Function calls compiled as the start compiles them, through the container's Snowflake compiler. */
class CompileTest {
    private val meta = ConnectorMeta(ConnectorType.Snowflake, mapOf("database" to "SALES"))
    private val lifetime = Lifetime()
    /**
     * The container binds a set of connector-type and compiler pairs; getValue throws if none of
     * them is for Snowflake.
     */
    private val compiler = backendContainer(meta, lifetime).direct
        .instance<Set<Pair<ConnectorType, ExpressionCompiler>>>().toMap().getValue(ConnectorType.Snowflake)
    private val db = connectorDatabase(meta, lifetime)

    private fun sql(expression: Expression) = expression.toSQL(db)
    private fun compile(name: String, vararg args: String) = sql(compiler.compileFunctionCall(name, args.map(::parseArgument)))

    @Test
    fun `primitive functions`() {
        assertEquals("COALESCE(\"a\", 'x')", compile("coalesce", "a", "'x'"))
        assertEquals("CASE WHEN \"c\" THEN 1 ELSE 2 END", compile("if", "c", "1", "2"))
        assertEquals("GET(\"arr\", 0)", compile("at", "arr", "0"))
    }

    @Test
    fun `math functions`() {
        assertEquals("TRUNC(\"x\", 2)", compile("trunc", "x", "2"))
        assertEquals("atan2(\"y\", \"x\")", compile("atan2", "y", "x"))
        assertEquals("uniform(0::float, 1::float, random())", compile("random"))
    }

    @Test
    fun `string functions`() {
        // A true case flag becomes 'c' (case-sensitive) and false becomes 'i'. The flag stays
        // inside a CASE so that a column can supply it at run time. A null text or pattern gives 0
        // instead of NULL.
        assertEquals(
            "CASE WHEN ((\"name\" IS NULL) OR ('a+' IS NULL)) THEN 0 " +
                "ELSE REGEXP_COUNT(\"name\", 'a+', 1, CASE WHEN TRUE THEN 'c' ELSE 'i' END) END",
            compile("countMatchesRegexp", "name", "'a+'", "true"),
        )
        // The split runs through the regexp_split UDF in the database's userdata schema with limit
        // 0. GET is zero-based, so index 1 picks the second piece.
        assertEquals("GET(\"SALES_userdata\".regexp_split(\"s\", '[,;]', FALSE, 0), 1)", compile("substringRegexpDelimiter", "s", "'[,;]'", "false", "1"))
        assertEquals("initcap(\"s\")", compile("proper", "s"))
    }

    @Test
    fun `datetime functions`() {
        assertEquals("date_trunc('month', \"d\")", compile("dateTrunc", "d", "'month'"))
        // The unit literal 'day' becomes the bare keyword day and moves ahead of the amount, and
        // the date is cast to TIMESTAMP.
        assertEquals("dateadd(day, 3, CAST(\"d\" AS TIMESTAMP))", compile("dateAdd2", "d", "3", "'day'"))
        assertEquals("CAST(CURRENT_DATE() AS DATE)", compile("today"))
    }

    @Test
    fun `aggregate functions`() {
        assertEquals("COUNT_IF(\"c\")", compile("countIf", "x", "c"))
        // A CASE with no ELSE gives NULL for rows that fail the condition, and ARRAY_AGG leaves
        // NULLs out.
        assertEquals("ARRAY_AGG(CASE WHEN \"c\" THEN \"x\" END)", compile("arrayIf", "x", "c"))
        assertEquals("ANY_VALUE(\"x\")", compile("any", "x"))
    }

    @Test
    fun `convert functions`() {
        // The trimmed text is kept only when the whole of it is a number literal; otherwise
        // REGEXP_SUBSTR gives NULL. The value is then truncated toward zero: ' -2.5e1 ' gives -25,
        // '3.9' gives 3 and 'abc' gives NULL.
        assertEquals(
            "CAST(TRUNC(TRY_TO_DOUBLE((REGEXP_SUBSTR(trim(\"s\"),'^([+-]?([0-9]+([.][0-9]*)?|[.][0-9]+)([eE][+-]?[0-9]+)?)$'))), 0) AS INT)",
            compile("toInteger", "s"),
        )
        assertEquals("TO_ARRAY(TRY_PARSE_JSON('[1]'))", compile("toArray", "'[1]'"))
        assertEquals("(1 <> 0)", compile("toBoolean", "1"))
    }

    @Test
    fun `unknown functions and wrong argument counts are errors that name the function`() {
        assertEquals("Unknown function: noSuchFunction", assertThrows(IllegalArgumentException::class.java) { compile("noSuchFunction", "x") }.message)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { compile("trunc", "x") }.message!!.startsWith("Function trunc takes 2"))
    }

    @Test
    fun `string functions give false or 0 instead of null for a null input or pattern`() {
        // The pattern is wrapped as ^( … ).* so that it must match at the start and any tail is
        // allowed; a null text or pattern gives FALSE.
        assertEquals(
            "CASE WHEN ((\"s\" IS NULL) OR (('^(' || \"p\" || ').*') IS NULL)) THEN FALSE " +
                "ELSE REGEXP_LIKE(\"s\", ('^(' || \"p\" || ').*'), CASE WHEN \"cs\" THEN 'c' ELSE 'i' END) END",
            compile("startsWithRegexp", "s", "p", "cs"),
        )
        assertTrue(compile("endsWithRegexp", "s", "'x|y'", "true").startsWith("CASE WHEN ((\"s\" IS NULL) OR (('.*?(' || 'x|y' || ')$') IS NULL)) THEN FALSE"))
        assertTrue(compile("findMatchesOfRegexp", "s", "'a'", "true").contains("IS NULL) THEN ARRAY_CONSTRUCT() ELSE"))
    }

    @Test
    fun `the case flag and all-matches flag of a regexp replace are converted to booleans`() {
        // The all flag is a column, so its lower-cased text is turned into a boolean: true, t,
        // yes, y or 1 give TRUE, the false words give FALSE, and anything else gives NULL. TRUE
        // selects occurrence 0, every match; FALSE or NULL falls through to ELSE 1, the first
        // match only.
        assertEquals(
            "regexp_replace(\"s\", 'a', 'b', 1, CASE WHEN CASE WHEN (LOWER(CAST(\"all\" AS VARCHAR)) IN ('true', 't', 'yes', 'y', '1')) THEN TRUE " +
                "WHEN (LOWER(CAST(\"all\" AS VARCHAR)) IN ('false', 'f', 'no', 'n', '0')) THEN FALSE END THEN 0 ELSE 1 END, " +
                "CASE WHEN FALSE THEN 'c' ELSE 'i' END)",
            compile("replaceRegexp", "s", "'a'", "'b'", "false", "all"),
        )
    }

    @Test
    fun `string values are escaped, plain-string search and replacement are escaped for the regexp`() {
        // The argument text it''s \n, with a literal backslash, keeps its doubled quote and gets
        // its backslash doubled, because Snowflake string literals treat a backslash as an escape.
        assertEquals("COALESCE(\"s\", 'it''s \\\\n')", compile("coalesce", "s", "'it''s \\n'"))
        // The search text a.b( is regexp-escaped to a\.b\( and the replacement x\y to x\\y, then
        // every backslash is doubled again for the SQL literal. Omitted flags default to all
        // matches (0) and case-sensitive ('c').
        assertEquals(
            "regexp_replace(\"s\", 'a\\\\.b\\\\(', 'x\\\\\\\\y', 1, CASE WHEN TRUE THEN 0 ELSE 1 END, CASE WHEN TRUE THEN 'c' ELSE 'i' END)",
            compile("replaceString", "s", "'a.b('", "'x\\y'"),
        )
        // The second argument is the decimal separator and the third is the grouping separator.
        // Grouping dots are removed first, then the comma becomes a dot, so '1.234,5' reads as
        // 1234.5.
        assertEquals(
            "TRY_TO_DOUBLE((REGEXP_SUBSTR(regexp_replace(regexp_replace(trim(\"s\"), '\\\\.', '', 1, 0, 'c'), ',', '.', 1",
            compile("toDecimal", "s", "','", "'.'").substringBefore(", CASE"),
        )
    }

    @Test
    fun `array aggregation is ordered within the group by the order parameters only`() {
        val order = ExpressionWithType(OrderByExpr(parseArgument("d").expression, ascending = false), null)
        val x = parseArgument("x")
        // The middle argument y does not reach the SQL. Only the order expression fills WITHIN
        // GROUP, and ascending = false becomes DESC.
        assertEquals("ARRAY_AGG(\"x\") WITHIN GROUP (ORDER BY \"d\" DESC)", sql(compiler.compileFunctionCall("array", listOf(x, parseArgument("y"), order))))
        assertEquals("ARRAY_AGG(\"x\")", sql(compiler.compileFunctionCall("array", listOf(x))))
        assertEquals(
            "ARRAY_AGG(CASE WHEN \"c\" THEN \"x\" END) WITHIN GROUP (ORDER BY \"d\" DESC)",
            sql(compiler.compileFunctionCall("arrayIf", listOf(x, parseArgument("c"), order))),
        )
    }

    @Test
    fun `formats map to Snowflake formats, parse templates, and a lookup when not constant`() {
        // Keys are the flow's format names and values are Snowflake formats: shortMonth becomes
        // MON, month becomes MMMM, hh with a becomes HH12 with AM, HH becomes HH24, SSS becomes
        // FF3 and HMTZ becomes TZH:TZM.
        val formats = SnowflakeDataTypeProvider.formatMap
        assertEquals("DD MON YYYY HH12:MI:SS AM", formats["dd shortMonth yyyy hh:mm:ss a"])
        assertEquals("MMMM DD, YYYY HH24:MI:SS.FF3", formats["month dd, yyyy HH:mm:ss.SSS"])
        assertEquals("HH24:MI:SS TZH:TZM", formats["HH:mm:ss HMTZ"])
        // A constant format is rewritten into a parse template for the parseDateTime UDF, with
        // month becoming LLLL and HMTZ becoming HM~TZ; the zone passes through unchanged.
        assertEquals("\"SALES_userdata\".parseDateTime(\"s\", 'LLLL dd, yyyy HH:mm:ss HM~TZ', 'Europe/Paris')", compile("toDateTime", "s", "'month dd, yyyy HH:mm:ss HMTZ'", "'Europe/Paris'"))
        val date = ExpressionWithType(parseArgument("d").expression, DateType)
        assertEquals("to_char(\"d\", 'DD.MM.YYYY')", sql(compiler.compileFunctionCall("toString", listOf(date, parseArgument("'dd.MM.yyyy'")))))
        // A column format cannot be translated while compiling, so the template is read by a
        // scalar subquery on DT_FORMAT_TEMPLATE. With no zone argument, 'UTC' is used.
        assertEquals(
            "\"SALES_userdata\".parseDate(\"s\", (SELECT \"REAL_TEMPLATE\" FROM \"SALES_userdata\".\"DT_FORMAT_TEMPLATE\" WHERE (\"TEMPLATE_ID\" = \"f\")), 'UTC')",
            compile("toDate", "s", "f"),
        )
        // A constant format that is not in the map is rejected while compiling.
        assertThrows(IllegalArgumentException::class.java) { compile("toDate", "s", "'yyyy/dd'") }
        assertEquals(35, formats.size)
    }

    @Test
    fun `modifying a column restates its type and nullability, and its default when it has one`() {
        val nullable = Column("C", StringType.exprTypeToColumnType(true)!!)
        // Nullability is always restated, as DROP NOT NULL or SET NOT NULL. The two clauses are
        // joined by a bare comma; a default follows after a comma and a space, with its quote
        // doubled.
        assertEquals("ALTER COLUMN \"C\" TYPE VARCHAR,ALTER COLUMN \"C\" DROP NOT NULL", SnowflakeDialect.modifyColumn(db, nullable))
        val withDefault = Column("C", StringType.exprTypeToColumnType(false)!!, Literal("it's"))
        assertEquals(
            "ALTER COLUMN \"C\" TYPE VARCHAR,ALTER COLUMN \"C\" SET NOT NULL, ALTER COLUMN \"C\" SET DEFAULT 'it''s'",
            SnowflakeDialect.modifyColumn(db, withDefault),
        )
    }

    @Test
    fun `only valid JSON is passed to a JSON column`() {
        assertEquals("{\"a\":1}", SnowflakeDataTypeProvider.jsonToDb("{\"a\":1}"))
        assertEquals(null, SnowflakeDataTypeProvider.jsonToDb("{a"))
    }

    @Test
    fun `Snowflake-only constructs`() {
        val provider = SnowflakeDialect.functionProvider
        // The pattern is wrapped in ^( … )$ and its quote is doubled, unless it already has that
        // form. It is checked with java.util.regex first, so an unbalanced pattern throws before
        // any SQL exists.
        assertEquals("(REGEXP_SUBSTR(\"s\",'^(a''b)$'))", sql(provider.regexpCheck(parseArgument("s").expression, "a'b")))
        assertEquals("(REGEXP_SUBSTR(\"s\",'^(x)$'))", sql(provider.regexpCheck(parseArgument("s").expression, "^(x)$")))
        assertThrows(java.util.regex.PatternSyntaxException::class.java) { provider.regexpCheck(parseArgument("s").expression, "(") }
        val table = object : Table("T") {}
        // The first expression is carried through as inner0. The second has NULL replaced by an
        // empty array and is flattened with OUTER => TRUE, so rows with an empty array are kept.
        // Each element gives its key when it has one, else its value, cast to INT.
        val expand = provider.expandArrays(listOf(), listOf(2 to IntegerType), table, listOf(parseArgument("a").expression, parseArgument("b").expression))
        assertEquals(
            "SELECT inner0 as \"COL0\", cast(  (CASE  WHEN EXPAND_ARRAYS_INTERNAL_NAME1.key IS NULL" +
                "         THEN cast(EXPAND_ARRAYS_INTERNAL_NAME1.value as variant)         ELSE cast(EXPAND_ARRAYS_INTERNAL_NAME1.key as variant)" +
                "   END) as INT) as \"COL1\" FROM (SELECT \"a\" as inner0, CASE WHEN (\"b\" IS NULL) THEN array_construct() ELSE \"b\" END as inner1" +
                " FROM \"T\") as \"T_EXPAND_ARRAYS_OUTER\",table(flatten(input => inner1, OUTER => TRUE)) as EXPAND_ARRAYS_INTERNAL_NAME1",
            expand.toSQL(db),
        )
        val noSource = provider.expandArrays(listOf(), listOf(2 to IntegerType), null, listOf(parseArgument("a").expression, parseArgument("b").expression))
        assertTrue(noSource.toSQL(db).endsWith(" as inner1) as \"_EXPAND_ARRAYS_OUTER\",table(flatten(input => inner1, OUTER => TRUE)) as EXPAND_ARRAYS_INTERNAL_NAME1"))
        val countIf = compiler.compileFunctionCall("countIf", listOf("x", "c").map(::parseArgument))
        assertEquals("COUNT_IF(\"d\")", sql(countIf.copyWith { parseArgument("d").expression }))
        val objectType = ObjectType(mapOf("id" to IntegerType))
        // Each object in the literal array becomes a row. Each ObjectType field is read with
        // GET_PATH and cast to its column type, and k is carried through.
        val unnest = provider.unnestArrayLiteral(listOf(), parseArgument("'[{\"id\":1}]'").expression, objectType, listOf(parseArgument("k").expression)).toSQL(db)
        assertTrue(unnest.startsWith("SELECT \"k\", CAST(GET_PATH(UNNESTED_VALUE, 'id') AS INT) AS \"id\" FROM (SELECT cast("), unnest)
        assertTrue(unnest.endsWith("FROM (SELECT '[{\"id\":1}]' as ARRAY_LITERAL) as INNERMOST_UNNEST_ARRAY_TABLE) as INNER_UNNEST_ARRAY_TABLE,table(flatten(input => array_to_unnest, OUTER => TRUE)) as EXPAND_ARRAYS_INTERNAL_NAME)"), unnest)
    }
}
