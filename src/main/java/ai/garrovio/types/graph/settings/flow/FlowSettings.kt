package ai.garrovio.types.graph.settings.flow

/**
 * Settings of one flow; systemSchema holds the format tables and the UDFs.
 */
data class FlowSettings(val systemSchema: String)

/**
 * Gives the settings of the flow being compiled.
 */
class FlowSettingsManager(val flowSettings: FlowSettings)
