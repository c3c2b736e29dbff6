/*
 * Describes tables and columns, and turns expression types into dialect column types. ColumnType
 * keeps nullability plus a lambda that asks the DataTypeProvider for the type name only when
 * rendered against a Database, so one Table definition serves every dialect. A Table collects
 * columns as subclasses declare them, and that list drives createStatement. exists checks
 * INFORMATION_SCHEMA on its own connection. Query lets subclasses write the statement body between
 * an optional WITH prefix and LIMIT suffix.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.BooleanType
import ai.garrovio.types.graph.expression.DateTimeType
import ai.garrovio.types.graph.expression.DateType
import ai.garrovio.types.graph.expression.DecimalType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.IntegerType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.StringType
import ai.garrovio.types.graph.expression.TimeType

/**
 * A column type whose SQL name comes from the dialect's data type provider.
 */
class ColumnType(val nullable: Boolean, private val sqlName: DataTypeProvider.() -> String) {
    /**
     * Runs the stored lambda with the dialect's provider as receiver; a StringType column yields
     * varcharType(255).
     */
    fun sqlType(db: Database): String = db.dialect.dataTypeProvider.sqlName()
}

/**
 * Callers in this code apply !! to the result, for StringType and for object field types.
 */
fun FieldType.exprTypeToColumnType(nullable: Boolean): ColumnType? = when (this) {
    // Every string column and string cast built from a FieldType gets the same fixed varchar
    // width.
    StringType -> ColumnType(nullable) { varcharType(VARCHAR_LENGTH) }
    IntegerType -> ColumnType(nullable) { longType() }
    // Decimals map to the dialect's double type, not an exact numeric.
    DecimalType -> ColumnType(nullable) { doubleType() }
    BooleanType -> ColumnType(nullable) { booleanType() }
    DateType -> ColumnType(nullable) { dateType() }
    DateTimeType -> ColumnType(nullable) { dateTimeType() }
    TimeType -> ColumnType(nullable) { timeType() }
    is ArrayType -> ColumnType(nullable) { arrayType() }
    is ObjectType -> ColumnType(nullable) { jsonType() }
}

/**
 * Width of every varchar made from StringType.
 */
private const val VARCHAR_LENGTH = 255

/** A table column; as an expression it is its quoted name. */
class Column(val name: String, val columnType: ColumnType, val dbDefaultValue: Expression? = null) : Expression() {
    /**
     * Column nullability comes from its type, so the expression's nullable matches the DDL's NOT
     * NULL.
     */
    override val nullable: Boolean get() = columnType.nullable

    /**
     * Renders only the quoted column name, with no table qualifier.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { +db.identity(this@Column) }
}

open class Table(val tablePath: String) {
    /**
     * Declaration order of the columns is their order in CREATE TABLE.
     */
    val columns = mutableListOf<Column>()

    /**
     * Declares a NOT NULL varchar and appends it to columns at once, so subclass properties fix
     * the column order.
     */
    protected fun varchar(name: String): Column = Column(name, StringType.exprTypeToColumnType(false)!!).also { columns += it }

    fun describe(queryBuilder: QueryBuilder) = queryBuilder { +db.identifierManager.quote(tablePath) }

    /**
     * Produces CREATE TABLE "t" ("name" <varchar type> NOT NULL, …), with the type names taken
     * from the given Database's dialect.
     */
    fun createStatement(db: Database): String = columns.joinToString(prefix = "CREATE TABLE ${db.identifierManager.quote(tablePath)} (", postfix = ")") {
        // Only non-nullable columns get NOT NULL; nullable ones get nothing after the type.
        db.identity(it) + " " + it.columnType.sqlType(db) + if (it.columnType.nullable) "" else " NOT NULL"
    }
}

/**
 * Looks the table up in the connection's current schema by the name the dialect searches for.
 */
fun Table.exists(db: Database): Boolean = db.fetchMetaConnection().use { connection ->
    val sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA() AND TABLE_NAME = ?"
    // The name goes through adjustNameToSearching, since the dialect may store names in a
    // different case, and is bound as a parameter.
    connection.prepareStatement(sql).use { statement ->
        statement.setString(1, db.dialect.adjustNameToSearching(tablePath))
        // A missing or zero count gives false; the nested use blocks close the result set,
        // statement and connection.
        statement.executeQuery().use { it.next() && it.getLong(1) > 0 }
    }
}

class Schema(val name: String) {
    /**
     * Quoted afresh on each read.
     */
    val identifier: String get() = quoteIdentifier(name)
}

/**
 * Embedded quotes are doubled: a"b becomes "a""b".
 */
fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

/**
 * A SELECT that may feed insertColumns; subclasses write the statement in [appendSQL].
 */
abstract class Query(val insertColumns: List<Column>) {
    /**
     * Named common table expressions, written in list order into the same builder as the main
     * query.
     */
    val withStatements = mutableListOf<Pair<String, Query>>()
    /**
     * null means no LIMIT clause.
     */
    var limit: Int? = null

    abstract fun appendSQL(queryBuilder: QueryBuilder)

    /**
     * An extension on QueryBuilder so appendSQL can call it inside the builder. It writes WITH "a"
     * AS (…), "b" AS (…) with a trailing space, and nothing when the list is empty.
     */
    fun QueryBuilder.appendWithStatements() {
        if (withStatements.isEmpty()) return
        +"WITH "
        withStatements.appendTo { (name, query) ->
            +"${db.identifierManager.quote(name)} AS ("
            query.appendSQL(this)
            +")"
        }
        +" "
    }

    fun QueryBuilder.addLimit() {
        // Appends " LIMIT n" only when limit is set.
        limit?.let { +" LIMIT $it" }
    }

    /**
     * A fresh builder per call, so the SQL always reflects the current withStatements and limit.
     */
    fun toSQL(db: Database): String = QueryBuilder(db).also { appendSQL(it) }.toString()
}
