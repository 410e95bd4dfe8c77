package zenvolor.telemetry

import kotlinx.serialization.json.JsonObject

/** Payload-only fatal envelope. It contains no message or stack text. */
data class CrashEnvelope(
    val errorCodeId: Int,
    val componentId: Int,
    val lifecyclePhaseId: Int,
    val exceptionClassId: Int?,
    val stackSymbolIds: List<Int>,
    val elapsedMs: Long,
    val appVersionCode: Int = 197,
) {
    /**
     * Always a fatal crash InternalError; data() serializes this same event, so both views
     * carry identical fields.
     */
    fun event(): LowVolumeEvent.InternalError =
        LowVolumeEvent.InternalError(
            errorCodeId = errorCodeId,
            componentId = componentId,
            lifecyclePhaseId = lifecyclePhaseId,
            severity = "fatal",
            crash = true,
            exceptionClassId = exceptionClassId,
            stackSymbolIds = stackSymbolIds,
            occurrenceElapsedMs = elapsedMs,
            appVersionCodeAtOccurrence = appVersionCode,
        )

    fun data(): JsonObject = event().data()
}
