/*
 * Looks up regulated bindings by the pair of work key and diagnostic path, so one key may be bound
 * on several paths, each with its own provenance. Both lookups return null for a pair missing from
 * the table. The UDS lookup also returns null for any binding on LEGACY_OBD or DOIP.
 */
package com.welrivex.dashobd.regulated

/**
 * The product's table of regulated work keys and the paths that serve them. A work key and path
 * without an entry is NOT_YET_MAPPED.
 */
object ZenvoLorRegulatedBindings {
    private val SAE_J1979 = RegulatedBinding.Provenance("SAE J1979 / ISO 15031-5", redistributionAllowed = true)
    private val SAE_J1979_2 = RegulatedBinding.Provenance("SAE J1979-2 / ISO 14229", redistributionAllowed = true)
    private val SAE_J1979_3 = RegulatedBinding.Provenance("SAE J1979-3 / ISO 14229", redistributionAllowed = true)

    /**
     * associateBy keeps the last row for a repeated key and path. The two
     * "uds.19.read-dtc-information" rows differ in path, so both remain.
     */
    private val bindings: Map<Pair<String, RegulatedDiagnosticPath>, RegulatedBinding> = listOf(
        RegulatedBinding("sae.mode01.live", RegulatedDiagnosticPath.LEGACY_OBD, SAE_J1979),
        RegulatedBinding("sae.mode03.stored-dtc", RegulatedDiagnosticPath.LEGACY_OBD, SAE_J1979),
        RegulatedBinding("sae.mode07.pending-dtc", RegulatedDiagnosticPath.LEGACY_OBD, SAE_J1979),
        RegulatedBinding("sae.mode0a.permanent-dtc", RegulatedDiagnosticPath.LEGACY_OBD, SAE_J1979),
        RegulatedBinding("sae.mode09.vin", RegulatedDiagnosticPath.LEGACY_OBD, SAE_J1979),
        RegulatedBinding("uds.19.read-dtc-information", RegulatedDiagnosticPath.OBD_ON_UDS, SAE_J1979_2),
        RegulatedBinding("uds.19.read-dtc-information", RegulatedDiagnosticPath.ZEV_ON_UDS_CAN, SAE_J1979_3),
    ).associateBy { it.workKey to it.path }

    /**
     * Both parts must match: "sae.mode03.stored-dtc" on OBD_ON_UDS gives null, although it is
     * bound on LEGACY_OBD.
     */
    fun bindingFor(workKey: String, path: RegulatedDiagnosticPath): RegulatedBinding? = bindings[workKey to path]

    /** Only the paths carried over UDS have a UDS binding. */
    fun verifiedUdsBindingFor(workKey: String, path: RegulatedDiagnosticPath): VerifiedRegulatedUdsBinding? =
        bindingFor(workKey, path)?.takeIf {
            path == RegulatedDiagnosticPath.OBD_ON_UDS || path == RegulatedDiagnosticPath.ZEV_ON_UDS_CAN
        }
}
