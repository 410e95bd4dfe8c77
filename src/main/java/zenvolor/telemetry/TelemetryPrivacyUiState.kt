/*
 * Immutable privacy UI state; every default is false or null except uploadNetwork, which starts as
 * ANY, so copy() changes only the named fields.
 */
package zenvolor.telemetry

data class TelemetryPrivacyUiState(
    val normalSelected: Boolean = false,
    val enhancedSelected: Boolean = false,
    val canEnable: Boolean = false,
    val publicNotice: String? = null,
    val pilotNotice: String? = null,
    val pilotRegistrationFingerprint: String? = null,
    val statusMessage: String? = null,
    val uploadNetwork: UploadNetwork = UploadNetwork.ANY,
)
