package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.FieldType

/**
 * A piece of SQL that renders itself into a [QueryBuilder].
 */
abstract class Expression {
    /** Whether the value can be NULL; unknown counts as nullable. */
    open val nullable: Boolean get() = true

    abstract fun toQueryBuilder(queryBuilder: QueryBuilder)

    /** A copy with the sub-expressions passed through transformer; leaves have none. */
    open fun copyWith(transformer: (Expression) -> Expression): Expression = this

    /**
     * By default only the same instance is equal; Literal overrides this to compare values.
     */
    open fun equalTo(other: Any?): Boolean = this === other

    /**
     * Each call renders into a fresh builder, so the same tree can be rendered for several
     * databases.
     */
    fun toSQL(db: Database): String = QueryBuilder(db).also { toQueryBuilder(it) }.toString()
}

/** Marks an expression that the dialect builds as a construct of its own, not a plain call. */
interface ComplexExpression

/**
 * A null type means the type is unknown.
 */
data class ExpressionWithType(val expression: Expression, val type: FieldType?)

/**
 * Collects SQL text for [db]; inside a block, +"text" and +expression append.
 */
class QueryBuilder(val db: Database) {
    private val sql = StringBuilder()

    /**
     * Runs body with this builder as receiver, so the unaryPlus and appendTo extensions resolve
     * inside `queryBuilder { … }`.
     */
    operator fun invoke(body: QueryBuilder.() -> Unit) = body()

    operator fun String.unaryPlus() {
        sql.append(this)
    }

    /**
     * Renders into this same builder rather than into a separate string.
     */
    operator fun Expression.unaryPlus() = toQueryBuilder(this@QueryBuilder)

    /**
     * The separator goes only between items, so an empty iterable appends nothing.
     */
    fun <T> Iterable<T>.appendTo(separator: String = ", ", append: QueryBuilder.(T) -> Unit) =
        forEachIndexed { i, item ->
            if (i > 0) sql.append(separator)
            append(item)
        }

    override fun toString(): String = sql.toString()
}

/**
 * A constant, rendered by the dialect's data type provider; with sqlText, a string is taken as SQL
 * string text that only needs its quotes doubled.
 */
class Literal(val value: Any?, private val sqlText: Boolean = false) : Expression() {
    /**
     * Only a NULL literal is nullable.
     */
    override val nullable: Boolean get() = value == null

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +db.dialect.dataTypeProvider.literalToSql(value, sqlText)
    }

    /**
     * Compares only the values, not sqlText, so stringLiteral("a") equals Literal("a"). Literal(1)
     * and Literal(1L) are not equal, because Int and Long values never are.
     */
    override fun equalTo(other: Any?): Boolean = other is Literal && other.value == value || super.equalTo(other)
}

/**
 * Used for SQL string text, where only the quote is escaped.
 */
fun stringLiteral(value: String) = Literal(value, sqlText = true)
fun longLiteral(value: Long) = Literal(value)
val falseBooleanLiteral = Literal(false)

/** SQL text used as it is, e.g. a column alias of a query. */
class RawSql(val name: String) : Expression() {
    // The text is appended exactly as given, without quoting or escaping.
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { +name }
    override fun toString(): String = name
}

/** name(arg, …) */
class SqlFunction(val name: String, val args: List<Expression>) : Expression() {
    constructor(name: String, vararg args: Expression) : this(name, args.toList())

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"$name("
        // Arguments are separated by ", "; with none the result is "name()".
        args.appendTo { +it }
        +")"
    }

    override fun copyWith(transformer: (Expression) -> Expression) = SqlFunction(name, args.map(transformer))
}

/**
 * Cases render in list order and SQL takes the first true one; with no else an unmatched row
 * yields NULL.
 */
class CaseWhenElse(val cases: List<Pair<Expression, Expression>>, val `else`: Expression? = null) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"CASE"
        cases.forEach { (condition, value) ->
            +" WHEN "
            +condition
            +" THEN "
            +value
        }
        `else`?.let {
            +" ELSE "
            +it
        }
        +" END"
    }

    override fun copyWith(transformer: (Expression) -> Expression) =
        CaseWhenElse(cases.map { (c, v) -> transformer(c) to transformer(v) }, `else`?.let(transformer))
}

class IsNullOp(val expression: Expression) : Expression() {
    /**
     * IS NULL yields only TRUE or FALSE, never NULL.
     */
    override val nullable: Boolean get() = false

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"("
        +expression
        +" IS NULL)"
    }

    override fun copyWith(transformer: (Expression) -> Expression) = IsNullOp(transformer(expression))
}

/** (left op right) */
class BinaryOp(val left: Expression, val op: String, val right: Expression) : Expression() {
    /**
     * The parentheses keep nesting exact; for example (a OR b) AND c stays grouped.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"("
        +left
        +" $op "
        +right
        +")"
    }

    override fun copyWith(transformer: (Expression) -> Expression) = BinaryOp(transformer(left), op, transformer(right))
}

infix fun Expression.or(other: Expression): Expression = BinaryOp(this, "OR", other)

/** CAST(expression AS type) */
class Cast(val expression: Expression, val type: ColumnType) : Expression() {
    // The type name is resolved when rendering, from the target database's dialect.
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"CAST("
        +expression
        +" AS ${type.sqlType(db)})"
    }

    override fun copyWith(transformer: (Expression) -> Expression) = Cast(transformer(expression), type)
}

/** expression AS "alias" */
class Alias(val expression: Expression, val alias: String) : Expression() {
    /**
     * There is no copyWith override, so a transform leaves the alias and its inner expression
     * unchanged.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +expression
        +" AS ${db.identifierManager.quote(alias)}"
    }
}

object ExpressionBuilder {
    /** Concatenation with ||, so any NULL part makes the whole NULL. */
    fun concat(vararg parts: Expression): Expression = object : Expression() {
        override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
            +"("
            // Parts are joined with "||" inside one pair of parentheses.
            parts.asList().appendTo(" || ") { +it }
            +")"
        }
    }
}
