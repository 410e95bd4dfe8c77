/*
 * Records pilot consent through the optional binding, writes a matching status message, then bumps
 * privacyRevision.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.telemetry.TelemetryRuntimeBinding

private suspend fun grantPilotConsent(
    binding: TelemetryRuntimeBinding?,
    consentStatus: MutableState<String>,
    privacyRevision: MutableIntState,
) {
    // A null binding counts as not recorded, so the "remains off" message shows.
    val recorded = binding?.updatePilotConsent(true, false)
        ?: false
    consentStatus.value = if (recorded) {
        "Compatibility & Diagnostics consent recorded."
    } else {
        "Reporting remains off until the telemetry service confirms consent."
    }
    privacyRevision.intValue += 1
}
