/*
 * Collects the tap's events into a PassiveTapCollector for this binding, suspending until the flow
 * ends.
 */
package zenvolor.telemetry

import zenvolor.bt.PassivePidTap
import kotlinx.coroutines.CoroutineScope

internal suspend fun TelemetryRuntimeBinding.syncPassiveTap(
    tap: PassivePidTap,
    scope: CoroutineScope,
) {
    tap.events.collect(PassiveTapCollector(this, scope))
}
