/*
 * Generates a Snowflake SELECT that turns chosen array columns into one row per element. It builds
 * an inner subquery that aliases every select expression as inner0, inner1 and so on, and replaces
 * null arrays with empty ones. Each expanded array is then joined through a FLATTEN table
 * function. The outer SELECT renames every column to COL0, COL1 and so on, casting flattened
 * values to the declared type.
 */
package ai.garrovio.backend.db.snowflake.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.types.graph.expression.FieldType

class ExpandArrays(
        insertColumns: List<Column>,
        private val arraysToExpand: List<Pair<Int, FieldType>>,
        val sourceTable: Table?,
        val selectColumns: List<Expression>,
) : Query(
        insertColumns
) {
    /**
     * Positions in arraysToExpand are 1-based, so they are compared with i + 1 below. If a
     * position repeats, toMap keeps the last type given for it.
     */
    private val arraysMap = arraysToExpand.toMap()

    /**
     * Selects the given columns, turning each array column listed in [arraysToExpand]
     * into one row per element with Snowflake's FLATTEN table function.
     **/
    override fun appendSQL(queryBuilder: QueryBuilder) {
        queryBuilder {
            appendWithStatements()
            +"SELECT "
            selectColumns.forEachIndexed { i, _ ->
                if (i > 0) +", "
                // For example, an entry (2, t) makes selectColumns[1] come from
                // EXPAND_ARRAYS_INTERNAL_NAME1 and be cast to t's SQL type as COL1. The FLATTEN
                // key is used when present, as for object fields, and the value is used otherwise.
                if (i + 1 !in arraysMap.keys) {
                    +"inner$i as ${db.identifierManager.quote("COL$i")}"
                } else {
                    +"cast("
                    +"  (CASE  WHEN EXPAND_ARRAYS_INTERNAL_NAME$i.key IS NULL"
                    +"         THEN cast(EXPAND_ARRAYS_INTERNAL_NAME$i.value as variant)"
                    +"         ELSE cast(EXPAND_ARRAYS_INTERNAL_NAME$i.key as variant)"
                    +"   END) as ${arraysMap[i + 1]!!.exprTypeToColumnType(true)?.sqlType(db)}"
                    +")"
                    +" as ${db.identifierManager.quote("COL$i")}"
                }
            }
            +" FROM (SELECT "
            selectColumns.forEachIndexed { i, c ->
                if (i > 0) +", "
                // A null array becomes array_construct() before flattening. Together with OUTER =>
                // TRUE, this keeps the source row even when it has no elements.
                if (i + 1 !in arraysMap.keys) {
                    +c
                } else {
                    +"CASE WHEN "
                    +IsNullOp(c)
                    +" THEN array_construct() ELSE "
                    +c
                    +" END"
                }
                +" as inner$i"
            }
            // Without a source table, the inner SELECT has no FROM clause and yields a single row.
            if (sourceTable !== null) {
                +" FROM "
                sourceTable.describe(this)
            }
            +") as ${db.identifierManager.quote((sourceTable?.tablePath ?: "") + "_EXPAND_ARRAYS_OUTER")}"
            // The comma joins the FLATTEN calls to the outer subquery whenever arrays exist.
            if (arraysToExpand.isNotEmpty()) {
                +","
            }
            // Each FLATTEN call refers to an inner alias of the subquery, so it is evaluated per
            // row. With several arrays, their element rows are combined by the comma join.
            arraysToExpand.appendTo { (i, _) ->
                +"table(flatten(input => inner${i - 1}, OUTER => TRUE)) as EXPAND_ARRAYS_INTERNAL_NAME${i - 1}"
            }
            // The limit is emitted after all joins, so it counts flattened rows.
            addLimit()
        }
    }
}
