/*
 * Maps each visible command to a LivePidDemand tagged VISIBLE, taking the command and poll tier
 * from its catalogue entry; commands with no assignable entry are skipped.
 */
package zenvolor.dashboard

import zenvolor.bt.LivePidDemand
import zenvolor.bt.LivePidDemandSource
import zenvolor.obd.PidCatalogLoader

internal object DashboardPidDemandPolicy {
    fun visibleDemands(commands: Iterable<String>): Set<LivePidDemand> =
        commands
            .mapNotNull { command ->
                PidCatalogLoader.getAssignableByCommand()[command]?.let { pid ->
                    LivePidDemand(pid.pidCommand, pid.pollTier, LivePidDemandSource.VISIBLE)
                }
            }
            .toSet()
}
