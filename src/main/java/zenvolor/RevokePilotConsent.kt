/*
 * Withdraws pilot consent through the binding, and does nothing when the binding is null.
 */
package zenvolor

import zenvolor.telemetry.TelemetryRuntimeBinding

private suspend fun revokePilotConsent(binding: TelemetryRuntimeBinding?) {
    binding?.updatePilotConsent(false, false)
}
