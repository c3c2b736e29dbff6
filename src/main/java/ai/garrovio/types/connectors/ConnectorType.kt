/*
 * Kinds of database connector; Snowflake is the only kind declared.
 */
package ai.garrovio.types.connectors

enum class ConnectorType {
    Snowflake,
}
