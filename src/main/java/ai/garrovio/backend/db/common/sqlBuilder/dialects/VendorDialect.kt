package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

/**
 * A database vendor's SQL: its names, types, function builders, DDL and feature flags.
 */
abstract class VendorDialect(
    open val name: String,
    val dataTypeProvider: DataTypeProvider,
    val functionProvider: FunctionProvider,
) {
    abstract val namespace: Namespace
    /**
     * Full join and merge are off unless a dialect says otherwise, while the other features are
     * on; each dialect overrides only the flags where it differs.
     */
    open val supportsFullJoin: Boolean get() = false
    open val supportsMerge: Boolean get() = false
    open val supportsDropConstraintIfExists: Boolean get() = true
    open val supportsMinMax: Boolean get() = true
    open val supportsEmptyTables: Boolean get() = true

    /**
     * By default only a literal may be a column default, so an expression that calls a function or
     * names a column is refused.
     */
    open fun isAllowedAsColumnDefault(e: Expression): Boolean = e is Literal

    /** The clauses of ALTER TABLE … that give column its type, nullability and default. */
    abstract fun modifyColumn(db: Database, column: Column): String
    abstract fun createDatabase(name: String): String
    abstract fun dropDatabase(name: String): String
    abstract fun setSchema(schema: Schema): String
    abstract fun createIndexWithType(name: String, table: String, columns: String, type: String): String

    /** The form in which the catalog stores an unquoted name. */
    open fun adjustNameToSearching(name: String): String = name
}
