/*
 * A request to poll one PID command at a tier, tagged with its source.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier

data class LivePidDemand(
    val command: PidCommand,
    val requestedTier: PollTier,
    val source: LivePidDemandSource,
)
