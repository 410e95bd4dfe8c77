package com.welrivex.dashobd.uds.dtc

/**
 * Count reply: the status availability mask, the DTC format id and the number of matching DTCs.
 */
data class DtcCountReport(
    val statusAvailabilityMask: Int,
    val dtcFormatId: Int,
    val count: Int
)
