/*
 * Acts as a (Table, InsertStatement) callback that writes one template-table row for a given
 * template id.
 */
package ai.garrovio.backend.db.snowflake.repository

import ai.garrovio.backend.db.common.expressions.DTFormatTemplateTable
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertStatement

class SnowflakeUserTablesDBTemplateRowInsert(
    private val templateId: String,
    private val templates: List<String>,
) : (Table, InsertStatement) -> Unit {
    override operator fun invoke(
        table: Table,
        row: InsertStatement,
    ) {
        row[DTFormatTemplateTable.templateId] = templateId
        // Only the first template is written; first() throws NoSuchElementException when the list
        // is empty.
        row[DTFormatTemplateTable.realTemplate] = templates.first()
    }
}
