package zenvolor.motorcycle

/**
 * Report-safe motorcycle/powersports context.
 *
 * Only includes enum names, the adapter note text, the opt-in flag
 * and the beta disclaimer shown.
 */
data class MotorcycleReportContext(
    val isBetaCategory: Boolean,
    val vehicleCategory: String,       // VehicleCategory.name
    val connectorType: String,         // DiagnosticConnectorType.name
    val adapterCableNote: String? = null,     // user-entered note — may be null
    val betaOptIn: Boolean = false,            // true = chose to enable motorcycle/powersports support in beta
    val betaDisclaimerShown: String = MotorcycleBetaCategories.betaDisclaimer,
) {
    companion object {
        /**
         * isBetaCategory is hard-coded true because a profile can only hold a category from
         * MotorcycleBetaCategories.all; profile.isBeta is not carried over.
         */
        fun from(profile: MotorcycleSetupProfile) = MotorcycleReportContext(
            isBetaCategory = true,
            vehicleCategory = profile.vehicleCategory.name,
            connectorType = profile.connectorType.name,
            adapterCableNote = profile.adapterCableNote,  // user note — may be null
            betaOptIn = profile.betaOptIn
        )

        /**
         * Placeholder strings keep both name fields non-null; betaDisclaimerShown still takes the
         * default disclaimer text.
         */
        fun notApplicable() = MotorcycleReportContext(
            isBetaCategory = false,
            vehicleCategory = "NOT_APPLICABLE",
            connectorType = "NOT_APPLICABLE",
            adapterCableNote = null,
            betaOptIn = false
        )
    }
}
