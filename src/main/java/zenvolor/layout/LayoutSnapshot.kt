/*
 * A serializable record of a saved layout: row commands, preferences JSON, fuel and transmission
 * type names, and the save time.
 */
package zenvolor.layout

import kotlinx.serialization.Serializable

@Serializable
data class LayoutSnapshot(
    val rowCommands: List<String>,
    val uiPreferencesJson: String,
    val fuelTypeName: String,
    val transmissionTypeName: String,
    val savedAt: Long,
)
