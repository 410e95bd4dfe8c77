/*
 * Builds a manufacturer-stage diagnostic layer for Ford CAN modules, and converts a list of
 * FordModule entries into ownership work items by parsing hex addresses and normalizing each
 * module's read-DTC request. When the layer resolves, it returns those items with their addresses;
 * in discovery mode it returns only the items whose address appears in the current
 * physical-responder addresses. Execution is handed entirely to the injected run block. That block
 * can use the awarded* helpers to map the work items in its context back to modules. Each helper
 * rebuilds a module's item and compares it with the context's items, so the item-building rules
 * must stay the same for building and for matching.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.ford.FordModule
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
import com.welrivex.dashobd.layers.DiagnosticRequestIdentity
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.EvidenceRequirement
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerResolutionContext
import com.welrivex.dashobd.layers.OwnershipWorkItem
import com.welrivex.dashobd.layers.ResolvedLayerDecision
import com.welrivex.dashobd.layers.StandardDiagnosticOwnershipWork
import com.welrivex.dashobd.layers.SupportedVehicleScope

/**
 * Ford clean-room CAN layer.
 *
 * Targets come from the ownership work items built from the [FordModule]
 * catalog. The injected [run] block performs the actual scan.
 * [resolve] reflects the addresses of the ownership work items; in
 * discovery mode it uses the current physical responder addresses and keeps
 * only the work items addressed to one of them.
 */
class FordDiagnosticLayer(
    applicable: Boolean,
    private val ownershipWorkItems: List<OwnershipWorkItem> = emptyList(),
    private val discoveryMode: Boolean = false,
    private val run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
) : DiagnosticLayer {

    /**
     * Converting the set keeps each item only once, in the set's iteration order, and this
     * constructor always disables discovery mode.
     */
    @Deprecated("New ownership evidence must retain ordered work-item multiplicity.")
    constructor(
        applicable: Boolean,
        ownershipWorkItems: Set<OwnershipWorkItem>,
        run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
    ) : this(applicable, ownershipWorkItems.toList(), false, run)

    /**
     * With no work items, a non-discovery resolve returns empty address pairs and empty work
     * items.
     */
    constructor(applicable: Boolean, run: suspend (LayerExecutionContext) -> DiagnosticLayerResult) :
        this(applicable, emptyList<OwnershipWorkItem>(), false, run)

    /**
     * The applicability comes from the two flags: applicable=true with discoveryMode=false gives
     * Applicable, and applicable=false gives NotApplicable whatever the mode.
     */
    override val descriptor: DiagnosticLayerDescriptor = DiagnosticLayerDescriptor(
        id = ID,
        stage = DiagnosticLayerStage.MANUFACTURER,
        registryPriority = 0,
        mandatory = false,
        budget = LayerBudget(
            minimumMs = 3_000,
            preferredMs = 15_000,
            restorationReserveMs = 750,
        ),
        // Discovery targets the current physical responders, so it waits for their
        // evidence as the addressed UDS layer does.
        applicability = if (applicable && discoveryMode) {
            LayerApplicability.EvidenceGated(EvidenceRequirement.OBD_PHYSICAL_RESPONDER)
        } else if (applicable) {
            LayerApplicability.Applicable
        } else {
            LayerApplicability.NotApplicable("No Ford vehicle/catalog evidence.")
        },
    )

    /**
     * The provider requires the FORD_CAN transport capability and is scoped to the single
     * manufacturer "Ford".
     */
    override val providerDescriptor: DiagnosticProviderDescriptor = DiagnosticProviderDescriptor(
        id = DiagnosticProviderId("ford-can"),
        implementationKind = DiagnosticProviderImplementationKind.NATIVE_CLEAN_ROOM,
        supportedVehicles = SupportedVehicleScope.Manufacturers(setOf("Ford")),
        capabilities = setOf(
            DiagnosticProviderCapability.MODULE_DISCOVERY,
            DiagnosticProviderCapability.DTC_READ,
            DiagnosticProviderCapability.DTC_CLEAR,
        ),
        dataSource = DiagnosticDataSource(
            id = "zenvolor-ford-can",
            provenance = DiagnosticDataProvenance.ZENVOLOR_NATIVE,
        ),
        requiredTransportCapabilities = setOf(DiagnosticTransportCapability.FORD_CAN),
        minimumConfidence = DiagnosticProviderConfidence.OFFLINE_TESTED,
        ownershipSpecificity = DiagnosticOwnershipSpecificity.MANUFACTURER_SPECIFIC,
    )

    override val route: DiagnosticRouteDescriptor = DiagnosticRouteDescriptor(
        transport = "active",
        link = "elm",
        network = "ford-can",
        framing = "ford-uds",
        routeKey = "ford",
    )

    /**
     * The result depends on the mode: a fixed set of targets, or one narrowed by responder
     * evidence.
     */
    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision {
        // Outside discovery the context is ignored, and every work item is returned in order with
        // its address, so duplicates keep their multiplicity.
        if (!discoveryMode) {
            return ResolvedLayerDecision.applicable(
                addressPairs = ownershipWorkItems.map { workItem -> workItem.address },
                workItems = ownershipWorkItems,
            )
        }
        // Gets the addresses from the context's responder evidence and its current session
        // generation.
        val addresses = currentPhysicalAddresses(
            evidence = context.responderEvidence,
            admittedGeneration = context.currentSessionGeneration,
        )
        // All found addresses become address pairs, even those no work item targets. Work items
        // whose address is missing are dropped, and the kept items stay in their original order.
        return ResolvedLayerDecision.applicable(
            addressPairs = addresses,
            workItems = ownershipWorkItems.filter { workItem -> workItem.address in addresses },
        )
    }

    /**
     * No route, budget or work-item handling happens here; the injected block gets the context
     * unchanged.
     */
    override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult = run(context)

    companion object {
        /** Stable instance id across every diagnostic run. */
        val ID: DiagnosticLayerId = DiagnosticLayerId("ford-can")

        // Addresses are parsed as unsigned hex, so "7E0" becomes 2016. An empty string, a non-hex
        // string or a "0x"-prefixed string makes the module yield no item.
        fun dtcReadWorkItems(modules: List<FordModule>): List<OwnershipWorkItem> = modules.mapNotNull { module ->
            val request = module.requestAddress.toUIntOrNull(16) ?: return@mapNotNull null
            val response = module.responseAddress.toUIntOrNull(16) ?: return@mapNotNull null
            // Non-alphanumeric characters are stripped and the rest is uppercased. The result must
            // be only hex digits and have an even length. For example, "19 02 ff" becomes "1902FF"
            // and is kept, "190" is dropped for its odd length, and "19 0G" becomes "190G" and is
            // dropped. An empty request fails the regex.
            val normalizedRequest = module.readDtcRequest
                .filter { it.isLetterOrDigit() }
                .uppercase()
                .takeIf { requestHex -> requestHex.matches(Regex("[0-9A-F]+")) && requestHex.length % 2 == 0 }
                ?: return@mapNotNull null
            OwnershipWorkItem(
                DiagnosticProviderCapability.DTC_READ,
                CanAddressPair(request, response),
                StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION,
                DiagnosticRequestIdentity(normalizedRequest),
            )
        }

        // Only modules whose normalized request is exactly "1902FF" qualify, so "19 02 FF" passes
        // and "19 02 0F" does not. The exact match already implies the hex and even-length rules.
        fun discoveryWorkItems(modules: List<FordModule>): List<OwnershipWorkItem> =
            modules.mapNotNull { module ->
                val request = module.requestAddress.toUIntOrNull(16) ?: return@mapNotNull null
                val response = module.responseAddress.toUIntOrNull(16) ?: return@mapNotNull null
                module.readDtcRequest
                    .filter { it.isLetterOrDigit() }
                    .uppercase()
                    .takeIf { requestHex -> requestHex == "1902FF" }
                    ?.let {
                        OwnershipWorkItem(
                            DiagnosticProviderCapability.MODULE_DISCOVERY,
                            CanAddressPair(request, response),
                            StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION,
                            DiagnosticRequestIdentity(it),
                        )
                    }
            }

        // Sets discoveryMode to true, which makes applicability wait for physical-responder
        // evidence and makes resolve filter by responder addresses.
        fun discovery(
            applicable: Boolean,
            ownershipWorkItems: List<OwnershipWorkItem>,
            run: suspend (LayerExecutionContext) -> DiagnosticLayerResult,
        ): FordDiagnosticLayer = FordDiagnosticLayer(
            applicable = applicable,
            ownershipWorkItems = ownershipWorkItems,
            discoveryMode = true,
            run = run,
        )

        // Walks the awarded items in context order and pairs each with the first module whose
        // rebuilt discovery item equals it, so the earlier catalog entry wins when entries share
        // an address and request. Items that match no module are dropped.
        fun awardedDiscoveryModules(
            modules: List<FordModule>,
            context: LayerExecutionContext,
        ): List<Pair<FordModule, OwnershipWorkItem>> = context.workItems.mapNotNull { workItem ->
            modules.firstOrNull { module ->
                discoveryWorkItems(listOf(module)).singleOrNull() == workItem
            }?.let { module ->
                // Discovery awards are read-only: they carry no clear request.
                module.copy(readOnly = true) to workItem
            }
        }

        fun awardedDtcReadModules(
            modules: List<FordModule>,
            context: LayerExecutionContext,
        ): List<FordModule> {
            // Without awarded items, the method returns an empty list before it filters or parses
            // anything.
            if (context.workItems.isEmpty()) return emptyList()
            // Discovery items use the same operation but a different capability, so this filter
            // excludes them.
            val awardedItems = context.workItems.filter { workItem ->
                workItem.capability == DiagnosticProviderCapability.DTC_READ &&
                    workItem.operationId ==
                    StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION
            }
            // Modules stay in catalog order and appear at most once each. A module whose addresses
            // or request fail to parse yields null, which never matches an awarded item.
            return modules.filter { module ->
                dtcReadWorkItems(listOf(module)).singleOrNull() in awardedItems
            }
        }
    }
}
