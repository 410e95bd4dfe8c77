/*
 * Converts normalized OBD-II PID samples and failure statuses into Signal telemetry events,
 * admitting only commands listed in a fixed table. Each entry maps a canonical command to a signal
 * id, a unit id, the exact unit string a sample must carry, and an inclusive value range. The
 * Valid predicates check source, unit, range and the order of the poll timestamps. observed and
 * unavailable return null when their predicate fails and otherwise build the Signal.
 */
package zenvolor.telemetry

import zenvolor.bt.NormalizedPidSample
import zenvolor.bt.NormalizedPidStatus

object LivePidCollectors {
    private data class Definition(
        val id: Int,
        val unit: Int,
        val catalogUnit: String,
        val minimum: Double,
        val maximum: Double,
    )

    /**
     * Ranges are inclusive: a 0105 sample of -40.0 °C passes, while -40.1 is rejected.
     */
    private val reviewed = mapOf(
        "010C" to Definition(12, 1, "rpm", 0.0, 16_383.75),
        "0105" to Definition(5, 3, "°C", -40.0, 215.0),
        "010D" to Definition(13, 2, "km/h", 0.0, 255.0),
        "010F" to Definition(15, 3, "°C", -40.0, 215.0),
        "0110" to Definition(16, 5, "g/s", 0.0, 655.35),
        "015E" to Definition(94, 9, "L/h", 0.0, 3_276.75),
        "012F" to Definition(47, 4, "%", 0.0, 100.0),
        "0104" to Definition(4, 4, "%", 0.0, 100.0),
        "0111" to Definition(17, 4, "%", 0.0, 100.0),
        "0133" to Definition(51, 6, "kPa_abs", 0.0, 255.0),
        "0107" to Definition(7, 4, "%", -100.0, 100.0),
        "0106" to Definition(6, 4, "%", -100.0, 100.0),
        "010E" to Definition(14, 7, "deg", -64.0, 64.0),
        "0142" to Definition(66, 8, "V", 0.0, 65.535),
        "010B" to Definition(11, 6, "kPa_abs", 0.0, 255.0),
        "0146" to Definition(70, 3, "°C", -40.0, 215.0),
        "015C" to Definition(92, 3, "°C", -40.0, 215.0),
    )

    fun observedValid(sample: NormalizedPidSample, elapsedMs: Long, pollStartElapsedMs: Long, pollEndElapsedMs: Long): Boolean {
        val definition = reviewed[sample.command.canonical] ?: return false
        /**
         * NaN and infinities fail isFinite before the range check. The required order 0 <=
         * pollStart <= pollEnd <= elapsed keeps sampleAgeMs non-negative.
         */
        return sample.source in setOf("mode01", "forcepoll") && sample.unit == definition.catalogUnit &&
            sample.value.isFinite() && sample.value in definition.minimum..definition.maximum &&
            sample.sequence >= 0L && elapsedMs >= 0L &&
            0L <= pollStartElapsedMs && pollStartElapsedMs <= pollEndElapsedMs && pollEndElapsedMs <= elapsedMs
    }

    fun observed(
        sample: NormalizedPidSample,
        moduleId: String,
        elapsedMs: Long,
        pollStartElapsedMs: Long,
        pollEndElapsedMs: Long,
    ): LowVolumeEvent.Signal? {
        if (!observedValid(sample, elapsedMs, pollStartElapsedMs, pollEndElapsedMs)) return null
        // getValue cannot throw here, because observedValid already found the key.
        val definition = reviewed.getValue(sample.command.canonical)
        return LowVolumeEvent.Signal(
            moduleId = moduleId,
            signalId = definition.id,
            sampleIndex = sample.sequence,
            pollStartElapsedMs = pollStartElapsedMs,
            pollEndElapsedMs = pollEndElapsedMs,
            sampleAgeMs = elapsedMs - pollEndElapsedMs,
            normalizedValue = sample.value,
            unitId = definition.unit,
            quality = "valid",
        )
    }

    /**
     * Statuses must come from forcepoll and need no unit or value check. elapsedMs is bounded only
     * through pollEnd <= elapsedMs, so the derived age is still never negative.
     */
    fun unavailableValid(status: NormalizedPidStatus, elapsedMs: Long, pollStartElapsedMs: Long, pollEndElapsedMs: Long): Boolean =
        status.command.canonical in reviewed && status.source == "forcepoll" && status.quality in setOf("no_data", "timeout", "decode_error") &&
            status.sequence >= 0L && 0L <= pollStartElapsedMs && pollStartElapsedMs <= pollEndElapsedMs && pollEndElapsedMs <= elapsedMs

    fun unavailable(status: NormalizedPidStatus, moduleId: String, elapsedMs: Long, pollStartElapsedMs: Long, pollEndElapsedMs: Long): LowVolumeEvent.Signal? {
        if (!unavailableValid(status, elapsedMs, pollStartElapsedMs, pollEndElapsedMs)) return null
        // Value and unit are null, and quality carries the failure reason, such as timeout.
        return LowVolumeEvent.Signal(
            moduleId = moduleId,
            signalId = reviewed.getValue(status.command.canonical).id,
            sampleIndex = status.sequence,
            pollStartElapsedMs = pollStartElapsedMs,
            pollEndElapsedMs = pollEndElapsedMs,
            sampleAgeMs = elapsedMs - pollEndElapsedMs,
            normalizedValue = null,
            unitId = null,
            quality = status.quality,
        )
    }
}
