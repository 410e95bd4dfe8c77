package com.welrivex.dashobd.uds.dtc

/** Many-record reply: availability mask + the DTCs found. */
data class DtcListReport(val statusAvailabilityMask: Int, val records: List<DtcRecord>)
