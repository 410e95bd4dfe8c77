/*
 * Bundles one SAE service reply: its outcome, payload records, raw evidence and optional protocol
 * details.
 */
package zenvolor.obd

/**
 * consumedDataBytes defaults to the summed data sizes of payloadRecords, so records of 2 and 3
 * give 5, and no records give 0.
 */
data class SaeServiceResult(
    val service: SaeService,
    val identifier: Int?,
    val frameNumber: Int?,
    val semanticOutcome: SaeOutcome,
    val payloadRecords: List<SaePayloadRecord>,
    val rawEvidence: List<String>,
    val rawProtocolResponse: String? = null,
    val rawDataLength: Int? = null,
    val supportedIdentifiers: Set<Int> = emptySet(),
    val continuationIdentifiers: List<Int> = emptyList(),
    val consumedDataBytes: Int = payloadRecords.sumOf { it.data.size }
)
