/*
 * Answers the SQL builder's vendor questions for Snowflake by overriding capability flags and
 * supplying the Snowflake namespace and providers. It also renders DDL text for column changes,
 * databases, schemas and indexes. Columns are named through db.identity, while names passed in as
 * strings are inserted exactly as given.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace
import ai.garrovio.backend.db.common.sqlBuilder.dialects.VendorDialect

internal object SnowflakeDialect : VendorDialect("snowflake", SnowflakeDataTypeProvider, SnowflakeFunctionProvider) {
    override val name: String = "snowflake"

    override val supportsFullJoin: Boolean
        get() = true

    override val namespace: Namespace = SnowflakeNamespace

    override val supportsMerge: Boolean
        get() = true

    override val supportsDropConstraintIfExists: Boolean
        get() = false

    override val supportsMinMax: Boolean
        get() = false

    override val supportsEmptyTables: Boolean
        get() = false

    override fun isAllowedAsColumnDefault(e: Expression): Boolean = true

    /**
     * Builds only comma-separated ALTER COLUMN clauses: the type clause always comes first, then
     * DROP NOT NULL for a nullable column or SET NOT NULL otherwise, then SET DEFAULT only when
     * dbDefaultValue is non-null. For example, a nullable column C with no default yields "ALTER
     * COLUMN C TYPE t,ALTER COLUMN C DROP NOT NULL".
     */
    override fun modifyColumn(db: Database, column: Column): String = buildString {
        val colName = db.identity(column)
        append("ALTER COLUMN $colName TYPE ${column.columnType.sqlType(db)},")
        append("ALTER COLUMN $colName ")
        if (column.columnType.nullable) {
            append("DROP ")
        } else {
            append("SET ")
        }
        append("NOT NULL")
        column.dbDefaultValue?.let { default ->
            append(", ALTER COLUMN $colName SET DEFAULT ${SnowflakeDataTypeProvider.processForDefaultValue(default)}")
        }
    }

    override fun createDatabase(name: String): String = "CREATE DATABASE $name"

    override fun dropDatabase(name: String): String = "DROP DATABASE $name"

    override fun setSchema(schema: Schema): String = "SET search_path TO ${schema.identifier}"

    /**
     * The columns text follows the type verbatim, so it must carry its own parentheses.
     */
    override fun createIndexWithType(name: String, table: String, columns: String, type: String): String {
        return "CREATE INDEX $name ON $table USING $type $columns"
    }

    /**
     * Uppercases names, so "orders" becomes "ORDERS", which matches how Snowflake stores unquoted
     * identifiers.
     */
    override fun adjustNameToSearching(name: String): String = name.uppercase()
}
