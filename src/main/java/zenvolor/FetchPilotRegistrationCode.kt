/*
 * Stores the binding's pilot registration fingerprint, or null if that call throws.
 */
package zenvolor

import androidx.compose.runtime.MutableState

import zenvolor.telemetry.TelemetryRuntimeBinding

internal suspend fun fetchPilotRegistrationCode(
    binding: TelemetryRuntimeBinding,
    pilotRegistrationCode: MutableState<String?>,
) {
    pilotRegistrationCode.value = runCatching { binding.pilotRegistrationFingerprint() }.getOrNull()
}
