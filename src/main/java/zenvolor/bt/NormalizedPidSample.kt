/*
 * Immutable record of one decoded PID reading with its session, timing and origin. Poll start and
 * end default to the transaction's monotonic time when no poll window is given.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand

data class NormalizedPidSample(
    val sequence: Long,
    val connectionSessionId: Long,
    val transactionTimestampMs: Long,
    val transactionMonotonicMs: Long,
    val command: PidCommand,
    val name: String,
    val value: Double,
    val unit: String?,
    val source: String,
    val pollStartMonotonicMs: Long = transactionMonotonicMs,
    val pollEndMonotonicMs: Long = transactionMonotonicMs,
    val sourceEcu: String? = null,
    val telemetryTiming: PidTelemetryTiming? = null,
)
