/*
 * Sends the normal consent choice through the binding, sets a status message by whether it was
 * confirmed, and bumps a revision counter.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.telemetry.TelemetryRuntimeBinding

// Normal analytics consent cannot enable Enhanced Telemetry.
internal suspend fun updateNormalConsent(
    binding: TelemetryRuntimeBinding,
    normal: Boolean,
    status: MutableState<String>,
    revision: MutableIntState,
) {
    val confirmed = binding.updatePilotConsent(
        normal,
        false,
    )
    status.value = if (confirmed) {
        "Consent updated."
    } else {
        "Change not confirmed. Check current choices and try again on an eligible network."
    }
    // The counter is bumped on both outcomes, so readers of the revision see every attempt.
    revision.intValue += 1
}
