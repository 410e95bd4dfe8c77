package com.welrivex.dashobd.uds.dtc

/** One severity-tagged DTC. [functionalUnit] is an opaque byte, null in WWH-OBD records, which carry none. */
data class DtcSeverityRecord(val severity: Int, val functionalUnit: Int?, val code: String, val status: DtcStatus)
