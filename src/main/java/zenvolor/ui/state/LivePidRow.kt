/*
 * One live reading shown as a text value with its unit, plus where it came from and how fresh it
 * is.
 */
package zenvolor.ui.state

/**
 * The source commands and provenance default to this row's own command.
 */
data class LivePidRow(
    val name: String,
    val command: String,
    val value: String,
    val unit: String,
    val capability: ConfiguredSensorCapability? = null,
    val valueKind: LivePidValueKind = LivePidValueKind.RAW_SIGNAL,
    val sourceCommands: Set<String> = setOf(command),
    val sourceProvenance: String = command,
    val freshness: LivePidFreshness = LivePidFreshness.FRESH
)
