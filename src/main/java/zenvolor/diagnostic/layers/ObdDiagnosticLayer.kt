/*
 * Wraps a caller-supplied suspend runner as the mandatory, priority-zero layer of the regulated
 * OBD stage. The public constructor builds a plain wrapper. The discovery factory checks for a
 * positive generation and switches discovery mode on. That flag alone decides whether resolve
 * returns address pairs and work items, and whether execute adds invalid-address observations. In
 * both modes execute runs the runner first and then appends the initial responder evidence to its
 * result. Descriptor, provider descriptor and route are fixed values, identical for every
 * instance.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticDataSource
import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticLayerStage
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.EvidenceRequirement
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerResolutionContext
import com.welrivex.dashobd.layers.ResolvedLayerDecision
import com.welrivex.dashobd.layers.ResponderEvidence
import com.welrivex.dashobd.layers.SupportedVehicleScope

/** Layer wrapping a baseline OBD runner; in discovery mode it also resolves physical responders as work targets. */
class ObdDiagnosticLayer private constructor(
    private val initialResponderEvidence: List<ResponderEvidence>,
    private val run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
    private val discoveryMode: Boolean,
    private val admittedGeneration: Long?,
) : DiagnosticLayer {
    /**
     * Public entry point for plain mode: discovery is off and no generation is kept, so execute
     * never reaches its requireNotNull and resolve returns a bare applicable decision.
     */
    constructor(
        initialResponderEvidence: List<ResponderEvidence>,
        run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
    ) : this(initialResponderEvidence, run, discoveryMode = false, admittedGeneration = null)

    /**
     * Mandatory layer at registry priority 0 of the regulated OBD stage. It declares that it produces
     * physical OBD responder evidence.
     */
    override val descriptor = DiagnosticLayerDescriptor(
        id = ID,
        stage = DiagnosticLayerStage.REGULATED_OBD,
        registryPriority = 0,
        mandatory = true,
        budget = LayerBudget(
            minimumMs = 3_000L,
            preferredMs = 12_000L,
            restorationReserveMs = 500L,
        ),
        applicability = LayerApplicability.Applicable,
        producesEvidence = setOf(EvidenceRequirement.OBD_PHYSICAL_RESPONDER),
    )

    /**
     * Fixed provider identity shared by every instance; it claims all vehicles and four
     * capabilities and asks for the STANDARD_OBD transport capability.
     */
    override val providerDescriptor = DiagnosticProviderDescriptor(
        id = DiagnosticProviderId("standard-obd"),
        implementationKind = DiagnosticProviderImplementationKind.STANDARD,
        supportedVehicles = SupportedVehicleScope.AllVehicles,
        capabilities = setOf(
            DiagnosticProviderCapability.MODULE_DISCOVERY,
            DiagnosticProviderCapability.DTC_READ,
            DiagnosticProviderCapability.DTC_CLEAR,
            DiagnosticProviderCapability.LIVE_DATA,
        ),
        dataSource = DiagnosticDataSource("sae-j1979", DiagnosticDataProvenance.STANDARD),
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.STANDARD_OBD),
        minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED,
    )

    /**
     * Points at the companion constant, so every instance reports the same baseline route.
     */
    override val route = BASELINE_ROUTE

    /**
     * Example in discovery mode: given two evidence entries of which only one validates, the
     * decision carries one address pair and three work items for that pair.
     */
    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision =
        if (discoveryMode) {
            // Targets are filtered against the context's current session generation, not the
            // generation given to the discovery factory. Responders whose addresses do not validate are dropped.
            val targets = currentPhysicalAddresses(
                evidence = initialResponderEvidence,
                admittedGeneration = context.currentSessionGeneration,
            )
            // Address pairs and work items come from the same target list, so every work item's
            // address is among the returned pairs.
            ResolvedLayerDecision.applicable(
                addressPairs = targets,
                workItems = targets.flatMap(::genericDtcWorkItems),
            )
        } else {
            ResolvedLayerDecision.applicable()
        }

    /**
     * The runner is awaited before anything is merged, so an exception from it propagates and none
     * of the initial evidence is added.
     */
    override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult {
        val result = run(context)
        val initialInvalidObservations = if (discoveryMode) {
            // This cannot fail, because discoveryMode is true only when the discovery factory sets
            // a positive generation.
            val generation = requireNotNull(admittedGeneration)
            // The factory's generation is used here, whereas resolve uses the context's current
            // generation, so the two checks can judge the same evidence against different
            // generations.
            invalidAddressObservations(initialResponderEvidence, generation)
        } else {
            emptyList()
        }
        // Initial evidence is appended after the runner's own evidence in both modes.
        // Invalid-address observations are added only in discovery mode.
        return result.copy(
            responderEvidence = result.responderEvidence + initialResponderEvidence,
            moduleDiscoveryObservations = result.moduleDiscoveryObservations +
                initialInvalidObservations,
        )
    }

    companion object {
        /**
         * Layer id placed in the descriptor and shared by every instance.
         */
        val ID: DiagnosticLayerId = DiagnosticLayerId("obd-ii")
        val BASELINE_ROUTE: DiagnosticRouteDescriptor = DiagnosticRouteDescriptor(
            transport = "active",
            link = "elm",
            network = "obd",
            framing = "functional",
            routeKey = "obd-baseline",
        )

        /**
         * Only way to get a discovery-mode layer; the generation it takes is used by execute, not
         * by resolve.
         */
        fun discovery(
            initialResponderEvidence: List<ResponderEvidence>,
            admittedGeneration: Long,
            run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
        ): ObdDiagnosticLayer {
            // Throws IllegalArgumentException for zero or negative values, e.g. 0 is rejected and
            // 1 is accepted; this is what makes the requireNotNull in execute hold.
            require(admittedGeneration > 0L)
            return ObdDiagnosticLayer(
                initialResponderEvidence = initialResponderEvidence,
                run = run,
                discoveryMode = true,
                admittedGeneration = admittedGeneration,
            )
        }
    }
}
