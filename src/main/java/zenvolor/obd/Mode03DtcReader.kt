/*
 * Sends service 03 once; readStoredCodes keeps the non-null DTCs, dropping repeats in first-seen
 * order.
 */
package zenvolor.obd

object Mode03DtcReader {
    fun readDetailed(transport: ObdTransport): SaeServiceResult =
        SaeServiceParser.parse(SaeService.MODE_03, 0, 0, transport.transact("03"))

    fun readStoredCodes(transport: ObdTransport): List<String> {
        return readDetailed(transport)
            .payloadRecords
            .mapNotNull { it.dtcCode }
            .distinct()
    }
}
