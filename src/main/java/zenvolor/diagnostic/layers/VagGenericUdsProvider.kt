/*
 * Declares a manufacturer-stage diagnostic layer for Audi and Volkswagen that plans generic UDS
 * DTC reads over addressed CAN. resolve turns the current session's responder evidence into
 * candidate address pairs, and each candidate gets one DTC work item. execute hands its context to
 * the injected run function, which alone produces the result. The productionAddressOnly flag
 * selects the address source, the work builder and the advertised capabilities together.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.CanAddressPair
import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticDataSource
import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticLayerStage
import com.welrivex.dashobd.layers.DiagnosticOwnershipSpecificity
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.EvidenceRequirement
import com.welrivex.dashobd.layers.Iso15765Obd11BitAddressDeriver
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerPlanReason
import com.welrivex.dashobd.layers.LayerResolutionContext
import com.welrivex.dashobd.layers.ResolvedLayerDecision
import com.welrivex.dashobd.layers.StandardDiagnosticOwnershipWork
import com.welrivex.dashobd.layers.SupportedVehicleScope

class VagGenericUdsProvider @JvmOverloads constructor(
    private val catalogAddresses: List<CanAddressPair>,
    private val productionAddressOnly: Boolean = false,
    private val run: suspend (LayerExecutionContext) -> DiagnosticLayerResult
) : DiagnosticLayer {
    /**
     * The layer is gated on OBD physical-responder evidence and budgeted with a 2,000 ms minimum,
     * a 10,000 ms preferred time and a 500 ms restoration reserve.
     */
    override val descriptor = DiagnosticLayerDescriptor(
        id = ID,
        stage = DiagnosticLayerStage.MANUFACTURER,
        registryPriority = 0,
        mandatory = false,
        budget = LayerBudget(
            minimumMs = 2_000,
            preferredMs = 10_000,
            restorationReserveMs = 500
        ),
        applicability = LayerApplicability.EvidenceGated(
            EvidenceRequirement.OBD_PHYSICAL_RESPONDER
        )
    )
    override val providerDescriptor = DiagnosticProviderDescriptor(
        id = DiagnosticProviderId("vag-generic-uds"),
        implementationKind = DiagnosticProviderImplementationKind.STANDARD,
        supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("Audi", "Volkswagen")),
        capabilities = if (productionAddressOnly) {
            // Only production mode advertises MODULE_DISCOVERY; both modes advertise DTC_READ.
            setOf(
                DiagnosticProviderCapability.MODULE_DISCOVERY,
                DiagnosticProviderCapability.DTC_READ
            )
        } else {
            setOf(DiagnosticProviderCapability.DTC_READ)
        },
        dataSource = DiagnosticDataSource(
            "iso-14229-generic",
            DiagnosticDataProvenance.STANDARD
        ),
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.ADDRESSED_UDS),
        minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.GENERIC_BASELINE
    )
    override val route = DiagnosticRouteDescriptor(
        transport = "active",
        link = "elm",
        network = "can",
        framing = "addressed-uds",
        routeKey = "vag-generic-uds"
    )

    override suspend fun resolve(
        context: LayerResolutionContext
    ): ResolvedLayerDecision {
        // Production mode takes addresses from currentPhysicalAddresses for the current session
        // generation. The other mode derives one address per evidence item and drops items for
        // which derive returns null.
        val derivedAddresses = if (productionAddressOnly) {
            currentPhysicalAddresses(
                context.responderEvidence,
                admittedGeneration = context.currentSessionGeneration
            )
        } else {
            context.responderEvidence.mapNotNull { evidence ->
                Iso15765Obd11BitAddressDeriver.derive(
                    evidence = evidence,
                    currentSessionGeneration = context.currentSessionGeneration
                )
            }
        }
        // Production mode ignores catalogAddresses, so with no usable evidence it is unavailable
        // even when the catalog is non-empty. Otherwise distinct removes overlaps: catalog [A, B]
        // plus derived [B, C] gives [A, B, C].
        val candidates = if (productionAddressOnly) {
            derivedAddresses
        } else {
            (catalogAddresses + derivedAddresses).distinct()
        }
        // With no candidates, no work is planned and the decision reports
        // INTEGRATION_DATA_MISSING.
        if (candidates.isEmpty()) {
            return ResolvedLayerDecision.unavailable(
                LayerPlanReason.INTEGRATION_DATA_MISSING
            )
        }
        // map keeps the order of candidates, so work item i belongs to address i.
        val conservativeDtcWork = if (productionAddressOnly) {
            candidates.map { address -> udsDtcWork(address) }
        } else {
            candidates.map { address ->
                StandardDiagnosticOwnershipWork.udsReadDtcByStatusMaskAll(address)
            }
        }
        return ResolvedLayerDecision.applicable(candidates, conservativeDtcWork)
    }

    /**
     * The descriptor and route do not affect this call.
     */
    override suspend fun execute(
        context: LayerExecutionContext
    ): DiagnosticLayerResult = run(context)

    companion object {
        // The provider id and routeKey reuse the same text, but they are separate values from this
        // layer id.
        val ID = DiagnosticLayerId("vag-generic-uds")
    }

}
