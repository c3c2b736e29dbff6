/*
 * Expression nodes for SQL forms beyond a plain call: ordering terms, ordered-set aggregates and
 * scalar subqueries. It also holds the shared base for turning one array value into rows.
 * ExpressionWithinGroup writes its OrderByExpr items as a comma list. UnnestArrayLiteralQuery
 * leaves the statement to dialect subclasses but fixes the column names they share and projects
 * object fields out of each element.
 */
package ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions

import ai.garrovio.backend.db.common.sqlBuilder.Alias
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.RawSql
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType

/**
 * Renders "expr ASC" or "expr DESC" with no NULLS FIRST/LAST, so NULL placement is the database
 * default.
 */
class OrderByExpr(val expression: Expression, val ascending: Boolean = true) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +expression
        +if (ascending) " ASC" else " DESC"
    }

    /**
     * Keeps the direction and transforms only the inner expression.
     */
    override fun copyWith(transformer: (Expression) -> Expression) = OrderByExpr(transformer(expression), ascending)
}

/**
 * aggregate WITHIN GROUP (ORDER BY …); with no order the aggregate is rendered alone.
 */
class ExpressionWithinGroup(val expression: Expression, val order: List<OrderByExpr>) : Expression() {
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +expression
        // With an empty order only the aggregate is written, with no WITHIN GROUP clause.
        if (order.isNotEmpty()) {
            +" WITHIN GROUP (ORDER BY "
            // Comma-separated, giving e.g. PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY x ASC, y
            // DESC).
            order.appendTo { +it }
            +")"
        }
    }
}

/** (SELECT column FROM table WHERE condition) */
class ScalarSubquery(val column: String, val table: String, val condition: Expression) : Expression() {
    /**
     * column and table go in as text, unquoted, so the caller must pass them already in SQL form;
     * only condition is rendered as an expression.
     */
    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        +"(SELECT $column FROM $table WHERE "
        +condition
        +")"
    }
}

/**
 * Rows from the elements of one array value; the dialect writes the statement.
 */
abstract class UnnestArrayLiteralQuery(insertColumns: List<Column>, private val targetType: FieldType) : Query(insertColumns) {
    /** One column per field of an object target, taken from the unnested element. */
    fun unnestingObject(functionProvider: FunctionProvider): List<Expression> =
        (targetType as ObjectType).fields.map { (name, type) ->
            Alias(Cast(functionProvider.jsonExtractStructure(unnestedArrayColumn, name), type.exprTypeToColumnType(true)!!), name)
        }

    /**
     * Fixed names shared by the dialect subclasses and unnestingObject, so they agree on what the
     * columns are called.
     */
    companion object {
        /**
         * The column holding each unnested element; unnestingObject extracts object fields from
         * it.
         */
        val unnestedArrayColumn = RawSql("UNNESTED_VALUE")
        /**
         * The name under which the array value to unnest is referred to.
         */
        val arrayToUnnestColumn = RawSql("ARRAY_LITERAL")
    }
}
