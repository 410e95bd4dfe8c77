package zenvolor.bt

import zenvolor.obd.PidCommand

/**
 * Immutable routine-polling demand.
 *
 * Visibility, synthetic telemetry, and logging can request different tiers for the same PID.
 * Live polling deduplicates by command and keeps, per command, the demand with the lowest
 * tier ordinal.
 */
data class LivePidSubscriptionSnapshot(
    val visible: Set<LivePidDemand> = emptySet(),
    val synthetic: Set<LivePidDemand> = emptySet(),
    val logging: Set<LivePidDemand> = emptySet()
) {
    /**
     * When tiers tie, minBy keeps the first demand found, so visible wins over synthetic, and
     * synthetic wins over logging.
     */
    val routineDemandByCommand: Map<PidCommand, LivePidDemand> =
        (visible + synthetic + logging)
            .groupBy { it.command }
            .mapValues { (_, demands) -> demands.minBy { it.requestedTier.ordinal } }

    val routineCommands: Set<PidCommand> = routineDemandByCommand.keys
}
