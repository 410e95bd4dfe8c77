package com.welrivex.dashobd.servicefunctions

import com.welrivex.dashobd.safety.OperationRequirement

/** Internal verification for bundled service-function packs. */
object FunctionPackVerifier {

    /**
     * Verifies the loader-facing invariants: required identity fields, parseable
     * risk level & category, non-empty steps, a recognized coverage status,
     * valid requirement names, the logging requirement for mutating functions,
     * and confirmation text when confirmation is required.
     */
    fun verify(function: ServiceFunction): PackVerificationResult {
        // Each check returns at the first failure, so only one reason is reported even when
        // several fields are wrong.
        if (function.id.isBlank()) return PackVerificationResult.Invalid("id must not be blank")
        if (function.name.isBlank()) return PackVerificationResult.Invalid("name must not be blank")
        if (function.steps.isEmpty()) return PackVerificationResult.Invalid("steps must not be empty")

        // The parsed values are only probed here; any exception from either getter marks the pack
        // invalid.
        if (runCatching { function.parsedRiskLevel }.isFailure) {
            return PackVerificationResult.Invalid("riskLevel '${function.riskLevel}' is not a valid RiskLevel")
        }
        if (runCatching { function.parsedCategory }.isFailure) {
            return PackVerificationResult.Invalid("category '${function.category}' is not a valid ServiceFunctionCategory")
        }

        if (function.requiresConfirmation && function.confirmationText.isBlank()) {
            return PackVerificationResult.Invalid("confirmationText must not be blank when requiresConfirmation is true")
        }

        // coverageStatus must be explicitly declared and recognized.
        if (function.coverageStatus == CoverageStatus.UNSPECIFIED) {
            return PackVerificationResult.Invalid("coverageStatus must be explicitly declared (missing or unrecognized value)")
        }

        // Requirement names must match enum names exactly, with no case folding. This check runs
        // before the parsedRequirements lookup below, so that lookup only sees known names.
        val validRequirements = OperationRequirement.entries.map { it.name }.toSet()
        val badRequirement = function.requirements.firstOrNull { it !in validRequirements }
        if (badRequirement != null) {
            return PackVerificationResult.Invalid("requirement '$badRequirement' is not a valid OperationRequirement")
        }

        // Mutating categories must declare the logging-required requirement.
        if (function.isMutating &&
            OperationRequirement.REPORT_LOGGING_REQUIRED !in function.parsedRequirements
        ) {
            return PackVerificationResult.Invalid(
                "mutating category '${function.category}' must declare REPORT_LOGGING_REQUIRED",
            )
        }

        return PackVerificationResult.Valid
    }
}
