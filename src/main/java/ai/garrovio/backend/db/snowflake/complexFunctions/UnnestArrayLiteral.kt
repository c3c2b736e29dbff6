/*
 * Generates a Snowflake SELECT that expands one array expression into rows. The query nests three
 * layers. The innermost layer selects the expression under a fixed column name. The middle layer
 * replaces a null array with an empty one. The outer layer joins FLATTEN with OUTER => TRUE and
 * casts each element to the target type. The top SELECT returns the additional columns followed by
 * either the unnested value or the object columns supplied by the dialect.
 */
package ai.garrovio.backend.db.snowflake.complexFunctions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnnestArrayLiteralQuery
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType

class UnnestArrayLiteral(
        insertColumns: List<Column>,
        private val arrayToUnnest: Expression,
        private val targetType: FieldType,
        private val additionalSelectedColumns: List<Expression>,
) : UnnestArrayLiteralQuery(
        insertColumns, targetType
) {
    override fun appendSQL(queryBuilder: QueryBuilder) {
        queryBuilder {
            appendWithStatements()
            +"SELECT "
            additionalSelectedColumns.appendTo {
                +it
            }
            // The separating comma is written only when additional columns were emitted before the
            // unnested value.
            if (additionalSelectedColumns.isNotEmpty()) {
                +", "
            }
            // Object targets select the columns produced by unnestingObject for the dialect's
            // function provider. Every other type selects the single unnested column.
            if(targetType is ObjectType) {
                unnestingObject(db.dialect.functionProvider).appendTo {
                    +it
                }
            } else {
                +UnnestArrayLiteralQuery.unnestedArrayColumn
            }
            +" FROM ("
            +"SELECT "
            +"cast("
            +"  (CASE  WHEN EXPAND_ARRAYS_INTERNAL_NAME.key IS NULL"
            +"         THEN cast(EXPAND_ARRAYS_INTERNAL_NAME.value as variant)"
            +"         ELSE cast(EXPAND_ARRAYS_INTERNAL_NAME.key as variant)"
            +"   END) as ${targetType.exprTypeToColumnType(true)?.sqlType(db)}"
            +")"
            +" as ${UnnestArrayLiteralQuery.unnestedArrayColumn}"
            +" FROM ("
            +"SELECT "
            +"CASE WHEN "
            +IsNullOp(UnnestArrayLiteralQuery.arrayToUnnestColumn)
            +" THEN array_construct() ELSE "
            +UnnestArrayLiteralQuery.arrayToUnnestColumn
            +" END"
            +" as array_to_unnest"
            +" FROM ("
            +"SELECT "
            +arrayToUnnest
            +" as "
            +UnnestArrayLiteralQuery.arrayToUnnestColumn
            +") as INNERMOST_UNNEST_ARRAY_TABLE"
            +") as INNER_UNNEST_ARRAY_TABLE"
            +","
            +"table(flatten(input => array_to_unnest, OUTER => TRUE)) as EXPAND_ARRAYS_INTERNAL_NAME"
            +")"
            // The limit follows the whole nested query, so it caps the number of unnested rows.
            addLimit()
        }
    }
}
