/*
 * Acts as a (Table, InsertStatement) callback that fills one format-table insert row from a single
 * map entry.
 */
package ai.garrovio.backend.db.snowflake.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTable
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertStatement

class SnowflakeUserTablesDBFormatRowInsert(
    private val entry: Map.Entry<String, String>,
) : (Table, InsertStatement) -> Unit {
    override fun invoke(
        table: Table,
        row: InsertStatement,
    ) {
        // Key goes to the format id, value to the real format: one entry, one row.
        row[DTFormatTable.formatId] = entry.key
        row[DTFormatTable.realFormat] = entry.value
    }
}
