/*
 * Holds one registered command operation as an immutable record. Construction fails unless the
 * label has text, the safety-class set is non-empty, and smoke-allowed operations are neither
 * high-risk nor MUTATION or CONTROL.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.servicefunctions.CoverageStatus

data class RegisteredCommandOperation(
    val operationId: DiagnosticProviderOperationId,
    val label: String,
    val surface: CommandOperationSurface,
    val safetyClasses: Set<CommandSafetyClass>,
    val highRisk: Boolean,
    val availability: CommandOperationAvailability,
    val smokeAllowed: Boolean,
    val automatedRealVehicleCoverage: CommandVehicleCoverage,
    val uiOperationId: DiagnosticProviderOperationId? = null,
    val providerOperationId: DiagnosticProviderOperationId? = null,
    val functionPackId: String? = null,
    val simulatorContracts: Set<String> = emptySet(),
    val requiredCoverage: CoverageStatus = CoverageStatus.UNSPECIFIED,
    val isStandardizedGenericOperation: Boolean = false
) {
    init {
        require(label.isNotBlank())
        require(safetyClasses.isNotEmpty())
        // Smoke eligibility is checked only when smokeAllowed is true: a smoke-allowed operation
        // with highRisk set, or with MUTATION or CONTROL among its classes, throws
        // IllegalArgumentException.
        require(
            !smokeAllowed ||
                (!highRisk &&
                    CommandSafetyClass.MUTATION !in safetyClasses &&
                    CommandSafetyClass.CONTROL !in safetyClasses)
        ) {
            "Mutation, control, and high-risk operations can never be ordinary-smoke eligible."
        }
    }

    /**
     * Gives the class only when exactly one is registered; {MUTATION, CONTROL} yields UNKNOWN. The
     * init check rules out an empty set.
     */
    val safetyClass: CommandSafetyClass
        get() = safetyClasses
            .singleOrNull()
            ?: CommandSafetyClass.UNKNOWN
}
