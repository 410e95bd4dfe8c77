package com.welrivex.dashobd.uds.dtc

/** One DTC with its UDS 8-bit status. */
data class DtcRecord(val code: String, val status: DtcStatus)
