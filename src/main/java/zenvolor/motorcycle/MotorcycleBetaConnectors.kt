/*
 * Holds a fixed set of motorcycle/powersports beta connector types and a membership check against
 * it.
 */
package zenvolor.motorcycle

import zenvolor.domain.DiagnosticConnectorType

/**
 * Supported connector types for motorcycle/powersports beta diagnostics.
 *
 * These are all in BETA.
 */
object MotorcycleBetaConnectors {

    /**
     * MANUFACTURER_SPECIFIC is the only entry here not named for a motorcycle connector.
     */
    val all: Set<DiagnosticConnectorType> = setOf(
        DiagnosticConnectorType.MOTORCYCLE_ISO_19689_6_PIN,
        DiagnosticConnectorType.MOTORCYCLE_BRAND_3_PIN,
        DiagnosticConnectorType.MOTORCYCLE_BRAND_4_PIN,
        DiagnosticConnectorType.MOTORCYCLE_BRAND_6_PIN,
        DiagnosticConnectorType.MOTORCYCLE_BRAND_8_PIN,
        DiagnosticConnectorType.MOTORCYCLE_BRAND_10_PIN,
        DiagnosticConnectorType.MANUFACTURER_SPECIFIC
    )

    /**
     * True only for the seven types in all; OBD_16_PIN gives false.
     */
    fun isMotorcycleConnector(type: DiagnosticConnectorType): Boolean = type in all
}
