/*
 * Builds freeze-frame snapshots from one Mode 02 reply by way of SaeServiceParser. parseFrames
 * groups the parsed records by source ECU into one frame per ECU. parse returns that frame when
 * only one ECU answered and otherwise merges every record into a single frame.
 */
package zenvolor.obd

/**
 * Parses a Mode 02 (show freeze-frame values) response with [SaeServiceParser].
 */
object Mode02FreezeFrameReader {

    fun parse(
        raw: String,
        pid: Int,
        frameNumber: Int,
        timestampMs: Long,
        minimumDataBytes: Int = 0,
    ): Mode02FreezeFrame {
        val records = parseFrames(raw, pid, frameNumber, timestampMs, minimumDataBytes)
        return when {
            // For zero or several ECUs, the raw text is parsed again and all records go into one
            // frame, whose default sourceEcu is null unless every record shares a single source.
            records.size == 1 -> records.single()
            else -> SaeServiceParser.parse(
                SaeService.MODE_02,
                pid,
                frameNumber,
                raw,
                minimumDataBytes,
            ).payloadRecords
                .map { it.copy(data = it.data.toList(), allSources = it.allSources.toSet()) }
                .let { Mode02FreezeFrame(frameNumber, timestampMs, it) }
        }
    }

    fun parseFrames(
        raw: String,
        pid: Int,
        frameNumber: Int,
        timestampMs: Long,
        minimumDataBytes: Int = 0,
    ): List<Mode02FreezeFrame> {
        val records = SaeServiceParser.parse(
            SaeService.MODE_02,
            pid,
            frameNumber,
            raw,
            minimumDataBytes,
        ).payloadRecords
        // groupBy keeps ECUs in first-seen order, and a null sourceEcu forms its own group.
        return records.groupBy { it.sourceEcu }
            .map { (sourceEcu, ecuRecords) ->
                Mode02FreezeFrame(
                    frameNumber = frameNumber,
                    timestampMs = timestampMs,
                    records = ecuRecords.map { it.copy(data = it.data.toList(), allSources = it.allSources.toSet()) },
                    sourceEcu = sourceEcu,
                )
            }
    }
}
