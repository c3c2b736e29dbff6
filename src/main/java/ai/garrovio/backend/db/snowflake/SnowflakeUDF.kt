package ai.garrovio.backend.db.snowflake

/**
 * A Java UDF description; imports defaults to empty, so only udfImport is then listed in
 * IMPORTS.
 */
data class SnowflakeUDF(val name: String, val parameters: List<String>, val returnType: String, val imports: List<String> = listOf()) {
    fun creationSql(currentSchema: String, udfImport: String): String {
        // udfImport always goes last, and each entry is single-quoted, so a list ["a.jar"] with
        // "u.jar" gives 'a.jar', 'u.jar'.
        val imports = (imports + udfImport).joinToString { "'$it'" }
        // create or replace makes repeated runs redefine the function rather than fail, and the
        // handler is ai.garrovio.Udfs plus the function name.
        return """create or replace function ${currentSchema}.$name(${parameters.joinToString()})
                           returns $returnType
                           language java
                           imports = ($imports)    
                           handler = 'ai.garrovio.Udfs.$name'
                           RUNTIME_VERSION = '$javaVersion'
                           ;""".trimIndent()
    }
}
