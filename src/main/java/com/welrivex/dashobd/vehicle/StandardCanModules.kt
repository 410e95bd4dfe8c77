package com.welrivex.dashobd.vehicle

/**
 * Standard OBD-II 11-bit CAN UDS module request/response IDs.
 */
object StandardCanModules {
    /**
     * IDs are hex strings. Each response ID is its request ID plus 8, e.g. 7E0 answers on 7E8. SRS
     * and BCM have supportsReadDtc false.
     */
    val canUds = listOf(
        VehicleModule("PCM", "Powertrain Control Module", "7E0", "7E8", supportsReadDtc = true),
        VehicleModule("TCM", "Transmission Control Module", "7E1", "7E9", supportsReadDtc = true),
        VehicleModule("ABS", "Anti-lock Brake System", "7A0", "7A8", supportsReadDtc = true),
        VehicleModule("SRS", "Supplemental Restraints / Airbag", "7B0", "7B8", supportsReadDtc = false),
        VehicleModule("BCM", "Body Control Module", "760", "768", supportsReadDtc = false),
    )
}
