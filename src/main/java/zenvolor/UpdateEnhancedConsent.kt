package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.telemetry.TelemetryRuntimeBinding

// Enhanced Telemetry requires normal analytics consent.
internal suspend fun updateEnhancedConsent(
    binding: TelemetryRuntimeBinding,
    enhanced: Boolean,
    status: MutableState<String>,
    revision: MutableIntState,
) {
    // Turning enhanced on sends normal consent as true with it; turning it off keeps the current
    // normal choice.
    val confirmed = binding.updatePilotConsent(
        enhanced || binding.installation.store.read()?.localNormalOptIn == true,
        enhanced,
    )
    status.value = if (confirmed) {
        "Consent updated."
    } else {
        "Change not confirmed. Check current choices and try again on an eligible network."
    }
    // Bumped even when unconfirmed, so observers re-read the current choices after either outcome.
    revision.intValue += 1
}
