/*
 * Builds a validated 11-bit physical module address from responder evidence. The deriver yields
 * request and response IDs for the admitted generation, and the validator checks their hex form;
 * either failure comes back as Invalid rather than thrown.
 */
package com.welrivex.dashobd.layers

object ProductionModuleAddressFactory {
    fun fromCurrentResponderEvidence(
        evidence: ResponderEvidence,
        admittedGeneration: Long
    ): ProductionModuleAddressResult {
        // A null derivation means the evidence supports no production address.
        val derived = Iso15765Obd11BitAddressDeriver.derive(
            evidence = evidence,
            currentSessionGeneration = admittedGeneration
        ) ?: return ProductionModuleAddressResult.Invalid(
            InvalidAddressReason.UNSUPPORTED_PRODUCTION_DERIVATION
        )

        return when (
            val validation = ModuleAddressValidator.validate(
                RawModuleAddress(
                    namespace = "ISO_15765_PHYSICAL_11_BIT",
                    requestAddress = derived.requestId.toString(16).uppercase().padStart(3, '0'),
                    responseOrTargetAddress = derived.responseId.toString(16).uppercase().padStart(3, '0')
                )
            )
        ) {
            is ModuleAddressValidationResult.Valid -> ProductionModuleAddressResult.Valid(validation.value)
            is ModuleAddressValidationResult.Invalid -> ProductionModuleAddressResult.Invalid(validation.reason)
        }
    }
}
