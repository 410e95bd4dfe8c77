package zenvolor.garage

import kotlinx.serialization.Serializable

/**
 * Profil görünüm / UI ayarlarının serileştirilebilir anlık görüntüsü.
 */

@Serializable
data class UiPrefsSnapshot(
    val textColorHex: String = "#F2F4F7",
    val graphColorHex: String = "#60a5fa",
    val shiftLightEnabled: Boolean = false,
    val redlineRpm: Int = 6000,
    val gaugeGlowEnabled: Boolean = true,
    val gaugeGlowColorHex: String = "#F2F4F7",
    val clusterLandscapeHome: Boolean = false,
    val clusterGaugeLayout: String = "BALANCED",
    val rowCommands: List<String> = emptyList()
)
