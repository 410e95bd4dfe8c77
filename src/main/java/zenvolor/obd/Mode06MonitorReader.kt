/*
 * Both calls run the raw Mode 06 text through SaeServiceParser with a third argument of 0. parse
 * keeps the payload records, and supportedMonitorIds keeps the supported identifiers.
 */
package zenvolor.obd

/**
 * Mode 06 reader backed by the SAE service parser.
 */
object Mode06MonitorReader {
    fun parse(raw: String, monitorId: Int): Mode06MonitorRead =
        Mode06MonitorRead(
            SaeServiceParser.parse(SaeService.MODE_06, monitorId, 0, raw).payloadRecords,
        )

    fun supportedMonitorIds(raw: String, base: Int): Set<Int> =
        SaeServiceParser.parse(SaeService.MODE_06, base, 0, raw).supportedIdentifiers
}
