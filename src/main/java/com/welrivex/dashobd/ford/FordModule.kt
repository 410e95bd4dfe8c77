package com.welrivex.dashobd.ford

/** A Ford ECU with its network, diagnostic addresses and DTC read parameters. */
data class FordModule(
    val id: String,
    val name: String,
    val network: FordNetwork,
    val requestAddress: String,
    val responseAddress: String,
    val session: String?,
    val dtcSubfunction: String,
    val statusMask: String,
    val readOnly: Boolean,
    val provenance: String,
    val confidence: FordConfidence,
    val platforms: List<String>,
) {
    /** The ReadDTCInformation (0x19) request used to read this module's DTCs. */
    val readDtcRequest: String
        get() = "19 $dtcSubfunction $statusMask"
}
