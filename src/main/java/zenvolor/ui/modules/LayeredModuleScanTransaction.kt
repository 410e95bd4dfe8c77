/*
 * Plans and runs a layered diagnostic scan for exactly one requested operation, then turns the
 * executor's report into drive-log evidence records. plan builds a planning context from the
 * runtime inputs and asks the registry for candidates. It downgrades candidates whose registered
 * layer lacks integration data, then hands the rest to DiagnosticLayerPlanner with a fixed budget.
 * executeInternal captures an ownership snapshot, calls plan, picks or builds a route controller
 * and runs DiagnosticLayerExecutor with callbacks that forward ownership rejections and
 * authorizations to both the transport sinks and the request. execute skips admission, while
 * executeWithAdmission and executeAdmitted first check that the ledger's generation matches the
 * session.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.BoundPhysicalDispatchRequests
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger
import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.OwnershipEvidenceRejectionSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerExecutor
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerPlanner
import com.welrivex.dashobd.layers.DiagnosticProviderApplicability
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderPlanningContext
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticRouteController
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticScanBlueprint
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.layers.DiagnosticScanRequest
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerPlanReason
import com.welrivex.dashobd.layers.OwnershipEvidenceSnapshot
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import zenvolor.diagnostic.toLayeredScanEvidence
import zenvolor.diagnostic.layers.ZenvoLorDiagnosticLayerRegistry
import zenvolor.diagnostic.layers.ZenvoLorRouteController
import zenvolor.diagnostic.layers.RouteSanityPolicy
import zenvolor.drive.DriveLogEvidenceRecord

/**
 * Only renames the parameters and delegates to executeWithAdmission, so the same ledger generation
 * check applies before any planning.
 */
internal suspend fun LayeredModuleScanTransaction.executeAdmitted(
    request: LayeredModuleScanTransaction.Request,
    ledger: PhysicalDispatchAdmissionLedger,
    boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests
): LayeredModuleScanTransaction.Result {
    return executeWithAdmission(request, ledger, boundPhysicalDispatchRequests)
}

/**
 * The default factory is used only when a request carries no explicit routeController. It builds a
 * ZenvoLorRouteController on the session's adapter, using the session's connectionSessionId as the
 * generation and the LEGACY_MODE_01 sanity policy. Its trailing lambda ignores its first argument
 * and simply runs the block.
 */
class LayeredModuleScanTransaction(
    private val routeControllerFactory: (DiagnosticSession) -> DiagnosticRouteController = { session ->
        ZenvoLorRouteController(
            adapter = session.adapter,
            generation = session.connectionSessionId,
            sanityPolicy = RouteSanityPolicy.LEGACY_MODE_01,
        ) { _, block -> block() }
    },
) {
    // The same values feed the planning context, the ownership snapshot captured at execution
    // start, the evidence conversion, and the Result.
    data class RuntimeInputs(
        val vehicleIdentity: VehicleIdentityState?,
        val availableDiagnosticDataSourceIds: Set<String>,
        val transportCapabilities: Set<DiagnosticTransportCapability>,
        val providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState>,
    )

    // layersById and routesById hold only candidates that still have a layer, while
    // providersByLayerId holds every candidate. A layer id can therefore appear among the
    // providers but not among the layers or routes.
    data class PreparedPlan(
        val blueprint: DiagnosticScanBlueprint,
        val layersById: Map<DiagnosticLayerId, DiagnosticLayer>,
        val routesById: Map<DiagnosticLayerId, DiagnosticRouteDescriptor>,
        val providersByLayerId: Map<DiagnosticLayerId, DiagnosticProviderDescriptor>,
        val requestedOperations: Set<DiagnosticProviderCapability>,
    )

    // A request gives either a session, which supplies the facts and the default route controller,
    // or both facts and routeController for a transport without a session.
    // currentOwnershipEvidence is called with the snapshot captured at execution start and becomes
    // the executor's supplier of current evidence.
    internal data class Request(
        val session: DiagnosticSession? = null,
        val facts: DiagnosticSessionFacts? = null,
        val routeController: DiagnosticRouteController? = null,
        val registry: ZenvoLorDiagnosticLayerRegistry,
        val scanId: String,
        val startedAtMs: Long,
        val observedAtMs: Long,
        val rawOperationId: String? = null,
        /**
         * Typed operation vocabulary for planning.
         */
        val requestedOperations: Set<DiagnosticProviderCapability> = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
        val runtimeInputs: RuntimeInputs,
        val currentOwnershipEvidence: (OwnershipEvidenceSnapshot) -> OwnershipEvidenceSnapshot,
        val onOwnershipEvidenceRejected: () -> Unit = {},
        // Notified with each physical write authorization from the executor.
        val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit = {},
    ) {
        init {
            // A request with facts but no routeController and no session fails here. If a session
            // is present, both facts and routeController may be null.
            require(session != null || (facts != null && routeController != null)) {
                "LayeredModuleScanTransaction.Request needs either an ELM session, or explicit facts + routeController for a non-ELM transport."
            }
            // Exactly one operation is needed because plan uses first() as the requested
            // capability and the evidence conversion calls single().
            require(requestedOperations.size == 1) {
                "LayeredModuleScanTransaction.Request requires exactly one diagnostic operation."
            }
        }

        // Explicit facts take precedence over the session's. The !! cannot throw, because init
        // guarantees a session whenever facts is null.
        internal val resolvedFacts: DiagnosticSessionFacts
            get() = facts ?: session!!.facts
    }

    // Holds one evidence record per item produced by the report conversion. The runtime inputs'
    // provider states and transport capabilities are echoed back unchanged.
    data class Result(
        val report: DiagnosticScanReport,
        val evidence: List<DriveLogEvidenceRecord>,
        val routesById: Map<DiagnosticLayerId, DiagnosticRouteDescriptor>,
        val providersByLayerId: Map<DiagnosticLayerId, DiagnosticProviderDescriptor>,
        val providerStates: Map<DiagnosticProviderId, DiagnosticProviderRuntimeState>,
        val transportCapabilities: Set<DiagnosticTransportCapability>,
    )

    // Callable without a Request, so it repeats the single-operation check itself. Planning never
    // touches the transport.
    internal fun plan(
        registry: ZenvoLorDiagnosticLayerRegistry,
        runtimeInputs: RuntimeInputs,
        requestedOperations: Set<DiagnosticProviderCapability> = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
    ): PreparedPlan {
        require(requestedOperations.size == 1) {
            "LayeredModuleScanTransaction.plan requires exactly one diagnostic operation."
        }
        val planningContext = DiagnosticProviderPlanningContext(
            requestedCapability = requestedOperations.first(),
            vehicleIdentity = runtimeInputs.vehicleIdentity,
            availableDiagnosticDataSourceIds = runtimeInputs.availableDiagnosticDataSourceIds,
            transportCapabilities = runtimeInputs.transportCapabilities,
            providerStates = runtimeInputs.providerStates,
        )
        /**
         * associateBy keeps the last registration when two registrations share a provider id.
         */
        val registrationsByProvider = registry.registrations.associateBy { it.provider.id }
        /**
         * Example: a candidate whose registered layer descriptor is Unavailable with
         * INTEGRATION_DATA_MISSING becomes LayerUnavailable with the same reason and detail and a
         * null layer. That drops it from layersById and routesById. Any other Unavailable reason,
         * any other applicability, or a missing registration leaves the candidate unchanged.
         */
        val candidates = registry.candidates(planningContext).map { candidate ->
            val unavailable = registrationsByProvider[candidate.provider.id]
                ?.layerDescriptor
                ?.applicability
                ?.let { layerApplicability ->
                    layerApplicability as? LayerApplicability.Unavailable
                }
            // When unavailable is null the comparison is false, so the candidate passes through
            // untouched.
            if (unavailable?.reason == LayerPlanReason.INTEGRATION_DATA_MISSING) {
                candidate.copy(
                    applicability = DiagnosticProviderApplicability.LayerUnavailable(
                        reason = unavailable.reason,
                        detail = unavailable.detail,
                    ),
                    layer = null,
                )
            } else {
                candidate
            }
        }
        /**
         * The whole scan gets a fixed total budget of 60,000 ms, regardless of the operation or
         * the number of candidates.
         */
        val blueprint = DiagnosticLayerPlanner().plan(
            DiagnosticScanRequest(
                totalBudgetMs = 60_000,
                requestedOperations = requestedOperations,
            ),
            candidates,
        )
        /**
         * Layers and routes are keyed by the candidate's layer descriptor id, the same key the
         * report's blueprint entries carry into evidence call ids.
         */
        return PreparedPlan(
            blueprint = blueprint,
            layersById = candidates.mapNotNull { candidate -> candidate.layer?.let { candidate.layerDescriptor.id to it } }.toMap(),
            routesById = candidates.mapNotNull { candidate -> candidate.layer?.let { candidate.layerDescriptor.id to it.route } }.toMap(),
            providersByLayerId = candidates.associate { candidate -> candidate.layerDescriptor.id to candidate.provider },
            requestedOperations = requestedOperations,
        )
    }

    // Runs without bound physical dispatch requests and without any ledger generation check.
    internal suspend fun execute(request: Request): Result {
        return executeInternal(request, boundPhysicalDispatchRequests = null)
    }

    /**
     * Runs the scan with already bound physical dispatch requests. A ledger
     * from a different physical generation is rejected before planning starts.
     */
    internal suspend fun executeWithAdmission(
        request: Request,
        admissionLedger: PhysicalDispatchAdmissionLedger,
        boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests,
    ): Result {
        // Example: a ledger whose physicalGeneration is 7 against facts with connectionSessionId 8
        // throws IllegalArgumentException before planning or execution.
        require(admissionLedger.physicalGeneration == request.resolvedFacts.connectionSessionId) {
            "The admitted ledger must match the transaction's physical generation."
        }
        return executeInternal(request, boundPhysicalDispatchRequests)
    }

    private suspend fun executeInternal(
        request: Request,
        boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests?,
    ): Result {
        // The snapshot is taken before planning and uses the same generation passed to the
        // executor as currentSessionGeneration. It is also the argument later given to the
        // request's current-evidence function.
        val capturedOwnership = OwnershipEvidenceSnapshot(
            generation = request.resolvedFacts.connectionSessionId,
            vehicleIdentity = request.runtimeInputs.vehicleIdentity,
            availableDiagnosticDataSourceIds = request.runtimeInputs.availableDiagnosticDataSourceIds,
            transportCapabilities = request.runtimeInputs.transportCapabilities,
            providerStates = request.runtimeInputs.providerStates,
        )
        val plan = plan(
            registry = request.registry,
            runtimeInputs = request.runtimeInputs,
            requestedOperations = request.requestedOperations,
        )
        // requireNotNull cannot fail here, because init forces a session whenever routeController
        // is null.
        val routeController = request.routeController ?: routeControllerFactory(requireNotNull(request.session))
        // The executor sees only candidates that kept a layer. In both callbacks the session
        // transport's sink, if it implements the interface, is notified before the request's own
        // callback. Without a session, only the request callback runs.
        val report = DiagnosticLayerExecutor(
            layers = plan.layersById,
            routeController = routeController,
            currentSessionGeneration = request.resolvedFacts.connectionSessionId,
            requestedOperations = plan.requestedOperations,
            ownershipEvidenceAtPlan = capturedOwnership,
            currentOwnershipEvidence = { request.currentOwnershipEvidence(capturedOwnership) },
            onOwnershipEvidenceRejected = {
                (request.session?.adapter?.transport as? OwnershipEvidenceRejectionSink)
                    ?.rejectOwnershipEvidence()
                request.onOwnershipEvidenceRejected()
            },
            onOwnershipEvidenceAuthorization = { authorization ->
                (request.session?.adapter?.transport as? OwnershipEvidenceLifecycleSink)
                    ?.retainOwnershipEvidenceAuthorization(authorization)
                request.onOwnershipEvidenceAuthorization(authorization)
            },
            boundPhysicalDispatchRequests = boundPhysicalDispatchRequests,
        ).execute(plan.blueprint)
        // Evidence uses the plan's routes and providers but the request's runtime inputs. The
        // operation type comes from single(), which the init check makes safe.
        val evidence = report.toLayeredScanEvidence(
            facts = request.resolvedFacts,
            routes = plan.routesById,
            scanId = request.scanId,
            startedAtMs = request.startedAtMs,
            observedAtMs = request.observedAtMs,
            rawOperationId = request.rawOperationId,
            operationType = request.requestedOperations.single(),
            vehicleIdentity = request.runtimeInputs.vehicleIdentity,
            providers = plan.providersByLayerId,
            providerStates = request.runtimeInputs.providerStates,
            transportCapabilities = request.runtimeInputs.transportCapabilities,
        )
        // Each evidence item maps to one record with a fixed type and phase. Its callId joins the
        // scan id and the layer id's string form with a hyphen, so scan "s1" and a layer whose id
        // prints as "x" give "s1-x".
        return Result(
            report = report,
            evidence = evidence.map { item ->
                DriveLogEvidenceRecord(
                    recordType = "layered_scan",
                    callId = "${request.scanId}-${item.blueprintEntry.layerId}",
                    timestampMs = item.observedAtMs,
                    phase = "MODULE_SCAN",
                    source = item.transportType,
                    outcome = item.outcome.name,
                    layeredScan = item,
                )
            },
            routesById = plan.routesById,
            providersByLayerId = plan.providersByLayerId,
            providerStates = request.runtimeInputs.providerStates,
            transportCapabilities = request.runtimeInputs.transportCapabilities,
        )
    }

    // Holds two registry builders. One takes registrations that are already paired, and the vararg
    // one wraps each layer through ZenvoLorDiagnosticLayerRegistry.bound before creating the
    // registry.
    companion object {
        /**
         * Builds the registry from explicitly paired layer/provider
         * registrations.
         */
        internal fun createRegistry(
            registrations: List<DiagnosticProviderRegistration>,
        ): ZenvoLorDiagnosticLayerRegistry = ZenvoLorDiagnosticLayerRegistry.create(registrations)

        /** Wraps each layer in a bound provider registration. */
        internal fun createRegistry(
            vararg layers: DiagnosticLayer,
        ): ZenvoLorDiagnosticLayerRegistry = ZenvoLorDiagnosticLayerRegistry.create(
            layers.map { ZenvoLorDiagnosticLayerRegistry.bound(it) },
        )
    }
}
