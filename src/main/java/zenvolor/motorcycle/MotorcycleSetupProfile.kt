package zenvolor.motorcycle

import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * Setup profile for motorcycle/powersports beta diagnostic sessions.
 *
 * The adapterCableNote is a user-entered description of the cable used
 * (e.g., "CAN-bus cable, 3-pin to OBD-I adapter").
 */
data class MotorcycleSetupProfile(
    val vehicleCategory: VehicleCategory,
    val connectorType: DiagnosticConnectorType,
    val adapterCableNote: String? = null,  // user-entered
    val isBeta: Boolean = true,
    val betaOptIn: Boolean = false,          // true = chose to enable motorcycle/powersports support in beta
) {
    /**
     * Runs on every construction, including copy(), so no profile holds a non-motorcycle category;
     * connectorType is never checked.
     */
    init {
        require(MotorcycleBetaCategories.isMotorcycleBeta(vehicleCategory)) {
            "Not a motorcycle category: $vehicleCategory"
        }
    }
}
