package zenvolor.obd

/** One or more Mode 02 freeze-frame PID records captured at a single frame number. */
data class Mode02FreezeFrame(
    val frameNumber: Int,
    val timestampMs: Long,
    val records: List<SaePayloadRecord>,
    val sourceEcu: String? = records.map { it.sourceEcu }.distinct().singleOrNull(),
)
