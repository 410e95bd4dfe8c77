package com.welrivex.dashobd.regulated

/**
 * Which regulated paths this product implements. DoIP needs an Ethernet adapter, which the ELM327
 * family is not, so it is off by default.
 */
data class ZenvoLorRegulatedProductMetadata(
    val supportedPaths: Set<RegulatedDiagnosticPath>,
    val doipSupported: Boolean = false,
) {
    companion object {
        val CURRENT = ZenvoLorRegulatedProductMetadata(
            supportedPaths = setOf(
                RegulatedDiagnosticPath.LEGACY_OBD,
                RegulatedDiagnosticPath.OBD_ON_UDS,
                RegulatedDiagnosticPath.ZEV_ON_UDS_CAN,
            ),
        )
    }
}
