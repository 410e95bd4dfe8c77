package zenvolor.bt

import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier

/**
 * The constructor is private, so instances are created only inside this class.
 */
data class LivePidDemand private constructor(
    val command: PidCommand,
    val requestedTier: PollTier,
    val source: LivePidDemandSource,
)
