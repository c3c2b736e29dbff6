package ai.garrovio.backend.db.common.sqlBuilder.statements

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Table

/**
 * One row to insert into table; the values are sent as bound parameters.
 */
class InsertStatement(val table: Table) {
    /**
     * Keeps the columns in the order they are first set; setting a column again replaces its value
     * and keeps its place.
     */
    val values = LinkedHashMap<Column, Any?>()

    operator fun set(column: Column, value: Any?) {
        values[column] = value
    }
}
