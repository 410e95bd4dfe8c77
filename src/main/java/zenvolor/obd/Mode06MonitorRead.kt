package zenvolor.obd

/**
 * A Mode 06 read holding the parsed monitor records.
 */
data class Mode06MonitorRead(
    val records: List<SaePayloadRecord>,
)
