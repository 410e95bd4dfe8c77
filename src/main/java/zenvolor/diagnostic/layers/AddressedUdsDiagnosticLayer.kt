/*
 * Plans and runs a generic ISO 14229 fault read over addressed CAN. resolve turns the session's
 * responder evidence into address pairs with one work item each. Unless productionAddressOnly is
 * set, the catalog addresses are added to those pairs. When no pairs are found, the layer reports
 * itself unavailable instead. execute only hands the execution context to the injected run
 * function. The productionAddressOnly flag changes three things together: the advertised
 * capabilities, how responder addresses are found, and which work item builder is used.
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

internal class AddressedUdsDiagnosticLayer @JvmOverloads constructor(
    private val catalogAddresses: List<CanAddressPair>,
    private val productionAddressOnly: Boolean = false,
    private val run: suspend (LayerExecutionContext) -> DiagnosticLayerResult
) : DiagnosticLayer {
    /**
     * Runs in the generic addressed stage at registry priority 0 and applies only once evidence
     * shows an OBD physical responder. Its budget is 2 s minimum and 10 s preferred, with 500 ms
     * reserved for restoration.
     */
    override val descriptor = DiagnosticLayerDescriptor(
        id = ID,
        stage = DiagnosticLayerStage.GENERIC_ADDRESSED,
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
    /**
     * MODULE_DISCOVERY is advertised only in production mode, where addresses come from live
     * responders alone. The catalog-plus-responder mode advertises DTC_READ only.
     */
    override val providerDescriptor = DiagnosticProviderDescriptor(
        id = DiagnosticProviderId("generic-uds"),
        implementationKind = DiagnosticProviderImplementationKind.STANDARD,
        supportedVehicles = SupportedVehicleScope.AllVehicles,
        capabilities = if (productionAddressOnly) setOf(
            DiagnosticProviderCapability.MODULE_DISCOVERY,
            DiagnosticProviderCapability.DTC_READ
        ) else setOf(DiagnosticProviderCapability.DTC_READ),
        dataSource = DiagnosticDataSource(
            id = "iso-14229-generic",
            provenance = DiagnosticDataProvenance.STANDARD
        ),
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.ADDRESSED_UDS),
        minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.GENERIC_BASELINE,
        canonicalBaseline = true
    )
    override val route = DiagnosticRouteDescriptor(
        transport = "active",
        link = "elm",
        network = "can",
        framing = "addressed-uds",
        routeKey = "uds-addressed"
    )

    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision {
        // Both branches pass the current session generation along with the responder evidence.
        val responderAddresses = if (productionAddressOnly) {
            currentPhysicalAddresses(
                context.responderEvidence,
                context.currentSessionGeneration
            )
        } else {
            // Evidence that the 11-bit deriver returns null for is dropped by mapNotNull, so such
            // responders add no address.
            context.responderEvidence.mapNotNull { evidence ->
                Iso15765Obd11BitAddressDeriver.derive(
                    evidence,
                    context.currentSessionGeneration
                )
            }
        }
        val addresses = if (productionAddressOnly) {
            responderAddresses
        } else {
            // Catalog entries come first, then responder addresses; a pair in both appears once.
            (catalogAddresses + responderAddresses).distinct()
        }
        // Reached with no catalog entries and no derivable responders, or in production mode with
        // no current physical responders; the layer then reports missing integration data rather
        // than an empty plan.
        if (addresses.isEmpty()) {
            return ResolvedLayerDecision.unavailable(
                LayerPlanReason.INTEGRATION_DATA_MISSING
            )
        }
        // Work items follow the address list one for one and in the same order. For example,
        // catalog pairs A and B plus responder pairs B and C give three pairs and three work
        // items.
        return ResolvedLayerDecision.applicable(
            addressPairs = addresses,
            workItems = addresses.map { address ->
                if (productionAddressOnly) {
                    udsDtcWork(address)
                } else {
                    StandardDiagnosticOwnershipWork.udsReadDtcByStatusMaskAll(address)
                }
            }
        )
    }

    /**
     * Returns whatever the injected run returns; the plan from resolve reaches it only through
     * what the execution context carries.
     */
    override suspend fun execute(
        context: LayerExecutionContext
    ): DiagnosticLayerResult = run(context)

    companion object {
        // Same string as the route key in route.
        val ID = DiagnosticLayerId("uds-addressed")
    }
}
