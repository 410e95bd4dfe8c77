/*
 * Records one PID poll's session, command, quality, poll time window and source, with optional
 * telemetry timing.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand

data class NormalizedPidStatus(
    val sequence: Long,
    val connectionSessionId: Long,
    val command: PidCommand,
    val quality: String,
    val pollStartMonotonicMs: Long,
    val pollEndMonotonicMs: Long,
    val source: String,
    val telemetryTiming: PidTelemetryTiming? = null
)
