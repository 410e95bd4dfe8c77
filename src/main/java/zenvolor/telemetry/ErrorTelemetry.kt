/*
 * Builds privacy-reduced error events without any shared state. fatal reduces a throwable to a
 * CrashEnvelope that holds only numeric ids: one for the exception class and one for each known
 * app class among the top eight stack frames. nonfatal wraps caller-supplied codes into an
 * InternalError with clamped counts.
 */
package zenvolor.telemetry

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ErrorTelemetry {
    fun fatal(throwable: Throwable, elapsedMs: Long, lifecyclePhaseId: Int = 5): CrashEnvelope {
        // Lifecycle phase ids are clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        fun id(value: Int) = value.coerceIn(1, 5)
        // Matching uses the exact runtime class name, so a subclass such as FileNotFoundException
        // gets null, not the IOException id.
        val exception = when (throwable.javaClass.name) {
            "java.lang.IllegalStateException" -> 1
            "java.lang.IllegalArgumentException" -> 2
            "java.lang.NullPointerException" -> 3
            "java.io.IOException" -> 4
            "java.lang.SecurityException" -> 5
            "java.lang.OutOfMemoryError" -> 6
            else -> null
        }
        // Only frames from a fixed set of app classes are reported, as numeric ids.
        fun frame(name: String) = when (name) {
            "zenvolor.ZenvoLorApplication" -> 1
            "zenvolor.MainActivity" -> 2
            "zenvolor.bt.ConnectionStateRepository" -> 3
            "zenvolor.report.DiagnosticEventLog" -> 4
            "zenvolor.telemetry.TelemetryClient" -> 5
            else -> null
        }
        // Only the first eight frames are examined, unknown classes are dropped and duplicates are
        // collapsed, so eight MainActivity frames yield [2]. A negative elapsed time becomes 0.
        return CrashEnvelope(
            errorCodeId = 3,
            componentId = 1,
            lifecyclePhaseId = id(lifecyclePhaseId),
            exceptionClassId = exception,
            stackSymbolIds = throwable.stackTrace.take(8).mapNotNull { frame(it.className) }.distinct(),
            elapsedMs = elapsedMs.coerceAtLeast(0L),
        )
    }
    /**
     * A count of 0 is reported as 1, and logger drops are kept within 0..1,000,000.
     */
    fun nonfatal(
        code: Int,
        component: Int,
        phase: Int,
        count: Int = 1,
        loggerDrops: Int = 0,
    ): LowVolumeEvent.InternalError = LowVolumeEvent.InternalError(
        code,
        component,
        phase,
        "error",
        false,
        occurrenceCount = count.coerceIn(1, 1_000_000),
        loggerDropCount = loggerDrops.coerceIn(0, 1_000_000),
    )
}
