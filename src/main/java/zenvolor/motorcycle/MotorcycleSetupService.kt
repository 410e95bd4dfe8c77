package zenvolor.motorcycle

import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * Builds motorcycle/powersports setup profiles for beta diagnostic sessions.
 *
 * This service does NOT communicate with any ECU or OBD adapter.
 * It only accepts user-declared setup information.
 */
class MotorcycleSetupService {

    /**
     * Builds a MotorcycleSetupProfile from user-declared inputs.
     * Throws IllegalArgumentException if category is not a motorcycle category.
     */
    fun buildSetupProfile(
        category: VehicleCategory,
        connector: DiagnosticConnectorType,
        cableNote: String? = null,
        betaOptIn: Boolean = false
    ): MotorcycleSetupProfile {
        // The profile's init would throw IllegalArgumentException anyway; checking here first
        // gives this service's message instead.
        require(MotorcycleBetaCategories.isMotorcycleBeta(category)) {
            "Category $category is not a motorcycle/powersports category"
        }
        // isBeta is not passed, so it keeps its default of true.
        return MotorcycleSetupProfile(
            vehicleCategory = category,
            connectorType = connector,
            adapterCableNote = cableNote,
            betaOptIn = betaOptIn
        )
    }

    fun isBetaCategory(category: VehicleCategory): Boolean =
        MotorcycleBetaCategories.isMotorcycleBeta(category)

    /**
     * Returns the recommended beta connectors for the given category.
     *
     * No live ECU calls are made here — this is a static recommendation.
     */
    fun betaConnectorsFor(category: VehicleCategory): Set<DiagnosticConnectorType> =
        when (category) {
            // Seven beta connectors plus OBD_16_PIN, eight entries in total.
            VehicleCategory.MOTORCYCLE,
            VehicleCategory.SCOOTER,
            VehicleCategory.MOPED ->
                MotorcycleBetaConnectors.all + DiagnosticConnectorType.OBD_16_PIN
            // UNKNOWN is offered only to these categories; any category outside both branches gets
            // an empty set rather than an exception.
            VehicleCategory.ATV,
            VehicleCategory.UTV,
            VehicleCategory.SIDE_BY_SIDE,
            VehicleCategory.SNOWMOBILE,
            VehicleCategory.PERSONAL_WATERCRAFT,
            VehicleCategory.BOAT ->
                setOf(
                    DiagnosticConnectorType.OBD_16_PIN,
                    DiagnosticConnectorType.MANUFACTURER_SPECIFIC,
                    DiagnosticConnectorType.UNKNOWN
                )
            else -> emptySet()
        }
}
