/*
 * Holds fixed address pairs; IsoTpSession.execute sends each as three hex digits via AT SH and AT
 * CRA.
 */
package com.welrivex.dashobd.isotp

/**
 * Standard ECU request/response addresses.
 * PCM: 0x7E0 / 0x7E8.
 */
object StandardAddresses {

    /**
     * Each response address is its request address plus 8, e.g. 0x7E0 + 8 = 0x7E8.
     */
    val PCM = IsoTpAddressing(requestAddress = 0x7E0, responseAddress = 0x7E8)
    val TCM = IsoTpAddressing(requestAddress = 0x7E1, responseAddress = 0x7E9)
    val ABS = IsoTpAddressing(requestAddress = 0x7A0, responseAddress = 0x7A8)
    val SRS = IsoTpAddressing(requestAddress = 0x7B0, responseAddress = 0x7B8)
    val BCM = IsoTpAddressing(requestAddress = 0x760, responseAddress = 0x768)
}
