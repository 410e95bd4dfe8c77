/*
 * Asks the binding to delete pilot telemetry, shows the outcome in consentStatus, and bumps
 * privacyRevision.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.telemetry.TelemetryRuntimeBinding

internal suspend fun deleteTelemetry(
    binding: TelemetryRuntimeBinding,
    consentStatus: MutableState<String>,
    privacyRevision: MutableIntState,
) {
    val result = binding.deletePilotTelemetry()
    // A null result means deletion went unconfirmed, so the retry message shows.
    consentStatus.value = result?.let { status -> "Anonymous telemetry deletion: $status" }
        ?: "Collection stopped locally; deletion was not confirmed. Reconnect and retry."
    privacyRevision.intValue += 1
}
