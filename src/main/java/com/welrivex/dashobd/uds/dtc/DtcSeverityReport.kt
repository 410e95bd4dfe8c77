package com.welrivex.dashobd.uds.dtc

/** Reply listing DTCs with their severity. */
data class DtcSeverityReport(val statusAvailabilityMask: Int, val records: List<DtcSeverityRecord>)
