/*
 * Pairs a PID command and its poll tier with nominal and effective intervals, both in
 * milliseconds.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier

data class EffectiveScheduledPid(
    val command: PidCommand,
    val tier: PollTier,
    val nominalIntervalMs: Long,
    val effectiveIntervalMs: Long
)
