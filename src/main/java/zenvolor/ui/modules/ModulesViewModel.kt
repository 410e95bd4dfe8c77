package zenvolor.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticModuleResult
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.Iso15765Obd11BitAddressDeriver
import com.welrivex.dashobd.layers.ResponderEvidence
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.ModuleSemanticOutcome
import com.welrivex.dashobd.layers.ModuleTerminalEvidenceKind
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger
import com.welrivex.dashobd.layers.PhysicalDispatchBindingResult
import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import com.welrivex.dashobd.layers.RawModuleDtcEvidence
import com.welrivex.dashobd.ford.AdmittedFordModuleRead
import com.welrivex.dashobd.ford.FordAdapterCapability
import com.welrivex.dashobd.ford.FordEnhancedScanner
import com.welrivex.dashobd.ford.FordModule
import com.welrivex.dashobd.ford.FordReadStatus
import com.welrivex.dashobd.ford.FordScanReport
import com.welrivex.dashobd.link.DiagnosticLink
import com.welrivex.dashobd.obd.GenericDtcDispatchRequests
import com.welrivex.dashobd.obd.GenericDtcModeOutcome
import com.welrivex.dashobd.obd.GenericDtcModeResult
import com.welrivex.dashobd.obd.GenericObd2Scanner
import com.welrivex.dashobd.uds.AdmittedUdsModuleRead
import com.welrivex.dashobd.uds.UdsModuleResult
import com.welrivex.dashobd.uds.UdsModuleStatus
import com.welrivex.dashobd.uds.UdsScanReport
import com.welrivex.dashobd.uds.UdsTransactionObserver
import com.welrivex.dashobd.uds.UniversalUdsScanner
import com.welrivex.dashobd.vehicle.VehicleModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import com.welrivex.dashobd.i18n.AppLanguage
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.diagnostic.ModuleClearResult
import zenvolor.diagnostic.TransportCapabilityEvidence
import zenvolor.diagnostic.MutationResult
import zenvolor.diagnostic.UdsModuleClearOps
import zenvolor.diagnostic.VerifyingModuleClearTransport
import zenvolor.diagnostic.layers.AddressedUdsDiagnosticLayer
import zenvolor.diagnostic.layers.BmwEdiabasProvider
import zenvolor.diagnostic.layers.FordDiagnosticLayer
import zenvolor.diagnostic.layers.ObdDiagnosticLayer
import zenvolor.diagnostic.layers.DiagnosticLayerRegistryFactory
import zenvolor.diagnostic.layers.PreparedRequest
import zenvolor.diagnostic.layers.VagGenericUdsProvider
import zenvolor.diagnostic.layers.ZenvoLorDiagnosticLayerRegistry
import zenvolor.diagnostic.layers.prepareRequest
import zenvolor.diagnostic.layers.directObservation
import zenvolor.diagnostic.layers.terminalizeOrThrow
import zenvolor.diagnostic.snapshot.DiagnosticScanContext
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.obd.DtcDescriptionCatalog
import zenvolor.obd.ElmFrameParser
import zenvolor.scanner.InstalledModulePresentationInputs
import zenvolor.scanner.InstalledModulePreAdmissionFailure
import zenvolor.scanner.InstalledModulePublicationFactory
import zenvolor.scanner.InstalledModulePublicationState
import zenvolor.scanner.InstalledModulePublicationStore
import zenvolor.scanner.InstalledModuleScanCoordinator
import zenvolor.scanner.InstalledModuleScanExecutionResult
import zenvolor.scanner.InstalledModuleScanRequest
import zenvolor.scanner.ModuleTerminalReasonCode
import zenvolor.scanner.PhysicalDispatchLedgerFactory
import zenvolor.scanner.RawInstalledModuleSnapshotFactory
import zenvolor.vehicle.VehicleDiagnosticEntryContext

/**
 * ViewModel for the Modules screen: scans the installed modules through the layered scan
 * (LayeredModuleScanTransaction over the layer registry, reconciled and published by the
 * InstalledModuleScanCoordinator), reads and clears one module's codes, and clears all modules.
 * Scan and read need an admission for ADVANCED_MODULE_READING (PLUS); clear and clear all are
 * admitted at the call.
 *
 * Written from its callers (scanAndObserveModules, readSelectedModuleAndObserve,
 * clearSessionModuleCodes, clearAllAwaitingModuleCodes, the show*Unavailable forwarders, the state
 * mappers, the Elm*LayerStep / Execute*Layer steps, RunAddressedUdsLayer, ReconciledElmTileReadLayer
 * and PublicationSnapshotCollector).
 */
class ModulesViewModel internal constructor(
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
    private val udsTransactionObserver: UdsTransactionObserver = UdsTransactionObserver.NONE,
    private val layeredTransaction: LayeredModuleScanTransaction = LayeredModuleScanTransaction(),
) : ViewModel() {
    private val commercialPolicy = ModulesCommercialPolicy(gatekeeper)

    /** Guards the publication view and the scan and module operation owners. */
    internal val uiOperationLock = Any()

    /** The publication generation this view last followed (PublicationSnapshotCollector). */
    internal var observedPublicationGeneration = 0L

    /** The running scan's owner token: its publication lands only while it is still the owner. */
    internal var globalScanOwner: Any? = null

    /** Owners of read/clear operations on catalog modules, by module id. */
    internal val legacyModuleOperationOwners = mutableMapOf<String, Any>()

    /** Owners of read operations on reconciled tiles, by tile identity. */
    internal val moduleOperationOwners = mutableMapOf<ModuleTileIdentity, Any>()

    internal val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    internal val _publicationUiState = MutableStateFlow(ModulesPublicationUiState.empty(0L))

    private val _modulesState = MutablePublicationSlice(
        _publicationUiState,
        read = { it.modules },
        write = { state, modules -> state.copy(modules = modules) },
    )
    val modulesState: StateFlow<List<ModuleUiState>> = _modulesState.asStateFlow()

    /** The last action's message for the screen; null when it has nothing to say. */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val publicationStore = InstalledModulePublicationStore(0L)
    private val scanCoordinator = InstalledModuleScanCoordinator(
        publicationStore,
        InstalledModulePublicationFactory { UUID.randomUUID().toString() },
        RawInstalledModuleSnapshotFactory(),
        PhysicalDispatchLedgerFactory.DEFAULT,
    )

    /** Bound by VehicleDiagnosticEntryHost; when set, its profile names the modules a scan reads. */
    @Volatile
    private var vehicleContext: VehicleDiagnosticEntryContext? = null

    /** The profile modules of the last scan, then the Ford catalog modules it reads: names, clear support and addresses for its tiles. */
    @Volatile
    private var scanCatalog: List<VehicleModule> = emptyList()

    /** The last scan's per-read DTC evidence of the standard OBD layer (Mode 03, 07, 0A by responder). */
    @Volatile
    private var scanTileEvidence: List<TileDtcEvidence> = emptyList()

    init {
        viewModelScope.launch { publicationStore.state.collect(PublicationSnapshotCollector(this@ModulesViewModel)) }
    }

    fun setVehicleContext(context: VehicleDiagnosticEntryContext) {
        vehicleContext = context
    }

    fun admit(): CommercialAdmission? = commercialPolicy.admit()

    /**
     * Scans the installed modules of the session's physical generation: the ELM registry
     * (standard OBD discovery over the responders, addressed UDS, VAG generic UDS, Ford) runs in
     * one layered transaction under the generation's dispatch ledger, and the coordinator
     * reconciles and publishes the outcome while this scan still owns the publication.
     */
    internal suspend fun scanModulesAwaiting(
        session: ModuleActionSession<ActiveDiagnosticBorrow>,
        dtcCodes: List<String>,
        admission: CommercialAdmission?,
    ): InstalledModuleScanExecutionResult {
        commercialPolicy.denial(admission)?.let {
            _statusMessage.value = PlusRequiredMessage
            return InstalledModuleScanExecutionResult.NotAdmitted(InstalledModulePreAdmissionFailure.CommercialDenied(it))
        }
        val elmSession = session.elmSession
        session.nativeLink?.let { link ->
            // There is no native module discovery: its native route is not entered, and the scan says why.
            _statusMessage.value = NativeInstalledModuleRequest().enter(DiagnosticRouteDescriptor("native_link", link.id, "can", "cable", link.id)).detail
            return InstalledModuleScanExecutionResult.NotAdmitted(InstalledModulePreAdmissionFailure.MissingPhysicalGeneration)
        }
        if (elmSession == null || admission == null || session.transportGeneration <= 0L) {
            _statusMessage.value = NoActiveSessionMessage
            return InstalledModuleScanExecutionResult.NotAdmitted(InstalledModulePreAdmissionFailure.MissingPhysicalGeneration)
        }
        val generation = session.transportGeneration
        val owner = Any()
        synchronized(uiOperationLock) {
            if (publicationStore.state.value.authoritativeGeneration < generation) {
                publicationStore.advanceGeneration(generation)
                observedPublicationGeneration = generation
                legacyModuleOperationOwners.clear()
                moduleOperationOwners.clear()
                _publicationUiState.value = ModulesPublicationUiState.empty(generation)
            }
            globalScanOwner = owner
            _isScanning.value = true
        }
        val profile = vehicleContext?.profile ?: elmSession.vehicleProfile
        scanCatalog = profile?.modules.orEmpty()
        val tileEvidence = mutableListOf<TileDtcEvidence>()
        val identity = vehicleContext?.identity
        val scanId = UUID.randomUUID().toString()
        val startedAtMs = System.currentTimeMillis()
        val channel = admittedChannel(elmSession, session.operationId)
        // Ready BMW EDIABAS data binds the runtime into the BMW slot, reached over the ELM327 D-CAN.
        val bmwRuntime = ConnectionRepositoryHolder.bmwEdiabasRuntimeOrNull()?.takeIf { ConnectionRepositoryHolder.bmwEdiabasBmwDataReady() }
        val responders = elmSession.facts.responderEvidence.ifEmpty { probeResponders(elmSession, generation) }
        // The adapter's handshake evidence decides Ford's addressed reads; on a Ford, the catalog modules it reaches are read.
        val fordCapability = FordAdapterCapability.from(elmSession.adapter.profile)
        val fordCatalog = fordModules.filter { profile?.make.equals("Ford", ignoreCase = true) && fordCapability.canReach(it.network) }
        // The Ford catalog names the modules the profile does not hold (after it, so a profile module keeps its name); read over UDS.
        scanCatalog = scanCatalog + fordCatalog.map { it.toVehicleModule().copy(protocol = UdsProtocol) }
        val registry = DiagnosticLayerRegistryFactory.elm(
            standard = ZenvoLorDiagnosticLayerRegistry.bound(
                ObdDiagnosticLayer.discovery(responders, generation) { context ->
                    // Each responder's Mode 03 / 07 / 0A answers are kept: the tile shows its pending and
                    // permanent codes beside the stored ones its reconciled terminal carries.
                    executeAdmittedGenericLayer(context, channel, scanId, ReconciledGenericEvidenceCollector(tileEvidence), admission)
                },
            ),
            addressedUds = ZenvoLorDiagnosticLayerRegistry.bound(
                AddressedUdsDiagnosticLayer(emptyList(), productionAddressOnly = true) { context ->
                    executeAdmittedUdsLayer(context, channel, scanId, admission = admission)
                },
            ),
            vag = ZenvoLorDiagnosticLayerRegistry.bound(
                VagGenericUdsProvider(emptyList(), productionAddressOnly = true, run = ElmInstalledVagLayerStep(this, channel, scanId, admission)),
            ),
            // Each Ford catalog module is read on its own address: a body module (ABS 760, BCM 726) does
            // not answer the functional 01 00 that discovery takes its responders from.
            ford = ZenvoLorDiagnosticLayerRegistry.bound(
                FordDiagnosticLayer(fordCatalog.isNotEmpty(), FordDiagnosticLayer.discoveryWorkItems(fordCatalog)) { context ->
                    executeFordLayer(this, context, channel, scanId, fordCapability, admission)
                },
            ),
            bmwEdiabasRuntime = bmwRuntime,
        )
        // The app carries the standard and its own data; the BMW data is there when its runtime is bound.
        val dataSourceIds = registry.registrations.map { it.provider.dataSource }
            .filter { it.provenance in BundledProvenances || (bmwRuntime != null && it.id == BmwEdiabasProvider.DATA_SOURCE_ID) }
            .mapTo(mutableSetOf()) { it.id }
        val transportCapabilities = TransportCapabilityEvidence.derive(elmSession.facts.copy(responderEvidence = responders), fordCapability.supportsAddressedReads)
            .let { if (bmwRuntime != null) it + DiagnosticTransportCapability.BMW_ELM_DCAN else it }
        val request = InstalledModuleScanRequest(
            generation = generation,
            scanId = scanId,
            presentationInputs = InstalledModulePresentationInputs(
                scanId = scanId,
                scanContext = DiagnosticScanContext.MANUAL,
                startedAtMs = startedAtMs,
                observedAtMs = startedAtMs,
                rawOperationId = session.operationId,
                operationType = DiagnosticProviderCapability.MODULE_DISCOVERY,
                facts = elmSession.facts,
                vehicleIdentity = identity,
                pollingDtcCodes = dtcCodes,
                liveFields = emptyList(),
            ),
            isPublicationOwnerCurrent = {
                synchronized(uiOperationLock) { globalScanOwner === owner } && commercialPolicy.isSameOwner(admission)
            },
            executeLayerTransaction = { ledger ->
                layeredTransaction.executeAdmitted(
                    LayeredModuleScanTransaction.Request(
                        session = elmSession,
                        registry = registry,
                        scanId = scanId,
                        startedAtMs = startedAtMs,
                        observedAtMs = System.currentTimeMillis(),
                        rawOperationId = session.operationId,
                        runtimeInputs = LayeredModuleScanTransaction.RuntimeInputs(
                            vehicleIdentity = identity,
                            availableDiagnosticDataSourceIds = dataSourceIds,
                            transportCapabilities = transportCapabilities,
                            providerStates = registry.registrations.associate { it.provider.id to it.currentRuntimeState() },
                        ),
                        currentOwnershipEvidence = { it },
                        onOwnershipEvidenceRejected = session.onOwnershipEvidenceRejected,
                        onOwnershipEvidenceAuthorization = session.onOwnershipEvidenceAuthorization,
                    ),
                    ledger,
                    bindLedger(ledger, elmSession, generation),
                )
            },
        )
        return try {
            scanTileEvidence = tileEvidence
            scanCoordinator.execute(request).also { result ->
                _statusMessage.value = if (result is InstalledModuleScanExecutionResult.Published) null else UdsReadFailedMessage
            }
        } finally {
            synchronized(uiOperationLock) {
                if (globalScanOwner === owner) {
                    globalScanOwner = null
                    _isScanning.value = false
                }
            }
        }
    }

    /**
     * The ECUs answering the functional 01 00 on the session's CAN protocol, read as the protocol
     * ladder reads them (headers on: each frame's source address), as this generation's responder
     * evidence; the borrow carries none when the connection did not record its handshake's.
     */
    private suspend fun probeResponders(session: DiagnosticSession, generation: Long): List<ResponderEvidence> {
        val response = runCatching { session.adapter.transact("0100", 1_500L) }.getOrNull() ?: return emptyList()
        return ElmFrameParser.structuralFrames(response)
            .filter { it.payload.windowed(2).any { pair -> pair == listOf(0x41, 0x00) } }
            .mapNotNull { frame ->
                val source = frame.sourceAddress ?: return@mapNotNull null
                ResponderEvidence(Iso15765Obd11BitAddressDeriver.PROTOCOL, source, frame.rawAddressing ?: source.toString(16), generation)
            }
            .distinctBy { it.responseId }
    }

    /**
     * Binds the generation's ledger to the session's transport; a physical write is authorized
     * only while the connection is still on that generation.
     */
    private fun bindLedger(ledger: PhysicalDispatchAdmissionLedger, session: DiagnosticSession, generation: Long) =
        when (
            val bound = ledger.bind(
                session.adapter.transport,
                PhysicalWriteAuthorization {
                    if (ConnectionRepositoryHolder.repository.currentTransportGeneration != generation) {
                        throw PhysicalWriteAuthorizationDeniedException()
                    }
                    session.physicalWriteAuthorization?.authorizePhysicalWrite()
                },
            )
        ) {
            is PhysicalDispatchBindingResult.Bound -> bound.requests
            is PhysicalDispatchBindingResult.Rejected -> throw PhysicalDispatchRejectedException(bound.failure)
        }

    private fun admittedChannel(session: DiagnosticSession, operationId: String) =
        UdsElm327Channel.admittedModuleScan(
            adapter = session.adapter,
            evidenceRecorder = ConnectionRepositoryHolder.evidenceRecorder(),
            connectionSessionId = { session.connectionSessionId.toString() },
            driveSessionId = ConnectionRepositoryHolder::currentDriveSessionId,
            operationId = operationId,
            adapterCommandAuthorization = session.physicalWriteAuthorization ?: PhysicalWriteAuthorization {},
            log = { _, _ -> },
        )

    /**
     * The standard OBD layer's step: for each awarded responder, Mode 03, 07 and 0A through the
     * admitted channel, each terminalized in the ledger with the codes it read (source: the
     * operation id, so a pending code is told from a stored one), and the responder reported as a
     * directly observed module.
     */
    internal suspend fun executeAdmittedGenericLayer(
        context: LayerExecutionContext,
        channel: UdsElm327Channel,
        scanId: String,
        emitEvidence: ((TileDtcEvidence) -> Unit)? = null,
        admission: CommercialAdmission,
    ): DiagnosticLayerResult {
        if (commercialPolicy.denial(admission) != null) return DiagnosticLayerResult(LayerOutcomeStatus.NOT_ATTEMPTED)
        val completed = mutableListOf<DiagnosticModuleResult>()
        val observations = mutableListOf<RawModuleDiscoveryObservation>()
        context.dispatchOwnedWork(context.workItems) {
            for ((_, work) in context.workItems.groupBy { it.address }) {
                val prepared = work.map { context.prepareRequest(it) }
                val byOperation = prepared.associateBy { it.workItem.operationId.value }
                val stored = byOperation[Mode03Operation] ?: continue
                val pending = byOperation[Mode07Operation] ?: continue
                val permanent = byOperation[Mode0AOperation] ?: continue
                val result = GenericObd2Scanner(channel).scanAdmitted(
                    GenericDtcDispatchRequests(stored.context, pending.context, permanent.context),
                )
                var read = false
                listOf(stored to result.stored, pending to result.pending, permanent to result.permanent).forEach { (request, mode) ->
                    mode ?: return@forEach
                    val dtcs = mode.codes.map { RawModuleDtcEvidence(it, request.workItem.operationId.value, DtcDescriptionCatalog.descriptionFor(it)) }
                    terminalize(request, scanId, mode.terminal(), dtcs)
                    emitEvidence?.invoke(request.evidence(mode.failureKind(), dtcs, mode.rawResponse))
                    read = read || mode.outcome == GenericDtcModeOutcome.DECODED
                }
                val observation = directObservation("$scanId-obd-${observations.size}", stored.context.generation, stored.request.key.address, work)
                observations += observation
                if (read) completed += DiagnosticModuleResult(requireNotNull(observation.reportedModuleKey))
            }
        }
        return directReadResult(completed, observations)
    }

    /**
     * The addressed UDS (and VAG generic UDS) layer's step: ReadDTCInformation 19 02 FF on each
     * awarded module through the admitted channel, each terminalized in the ledger with its codes
     * and the module reported as directly observed.
     */
    internal suspend fun executeAdmittedUdsLayer(
        context: LayerExecutionContext,
        channel: UdsElm327Channel,
        scanId: String,
        emitEvidence: ((TileDtcEvidence) -> Unit)? = null,
        admission: CommercialAdmission,
    ): DiagnosticLayerResult {
        if (commercialPolicy.denial(admission) != null) return DiagnosticLayerResult(LayerOutcomeStatus.NOT_ATTEMPTED)
        val completed = mutableListOf<DiagnosticModuleResult>()
        val observations = mutableListOf<RawModuleDiscoveryObservation>()
        context.dispatchOwnedWork(context.workItems) {
            val prepared = context.workItems.map { context.prepareRequest(it) }
            val reads = prepared.map { AdmittedUdsModuleRead(it.addressedModule(), it.context) }
            val scanner = UniversalUdsScanner(channel, generation = { prepared.first().context.generation }, transactionObserver = udsTransactionObserver)
            val report = try {
                scanner.scanAdmittedModules(reads, UdsElmSetup)
            } finally {
                scanner.restoreObdDefaults()
            }
            prepared.zip(reads).forEach { (request, read) ->
                val result = report.results.firstOrNull { it.module == read.module } ?: return@forEach
                val dtcs = result.faults.map { RawModuleDtcEvidence(it.code, request.workItem.operationId.value, it.description ?: DtcDescriptionCatalog.descriptionFor(it.code)) }
                terminalize(request, scanId, result.terminal(), dtcs, result.nrc?.toHexUpper2())
                emitEvidence?.invoke(request.evidence(result.failureKind(), dtcs, result.note))
                val observation = directObservation("$scanId-uds-${observations.size}", request.context.generation, request.request.key.address, listOf(request.workItem))
                observations += observation
                if (result.status in ReachedStatuses) completed += DiagnosticModuleResult(requireNotNull(observation.reportedModuleKey))
            }
        }
        return directReadResult(completed, observations)
    }

    /**
     * The Ford layer's step: each awarded Ford catalog module read through the admitted channel
     * (FordEnhancedScanner.scanAdmitted), each terminalized in the ledger with its codes and the
     * module reported as directly observed.
     */
    internal suspend fun executeAdmittedFordLayer(
        context: LayerExecutionContext,
        channel: UdsElm327Channel,
        scanId: String,
        fordCapability: FordAdapterCapability,
        admission: CommercialAdmission,
    ): DiagnosticLayerResult {
        if (commercialPolicy.denial(admission) != null) return DiagnosticLayerResult(LayerOutcomeStatus.NOT_ATTEMPTED)
        val completed = mutableListOf<DiagnosticModuleResult>()
        val observations = mutableListOf<RawModuleDiscoveryObservation>()
        context.dispatchOwnedWork(context.workItems) {
            val awarded = FordDiagnosticLayer.awardedDiscoveryModules(fordModules, context)
                .map { (module, workItem) -> module to context.prepareRequest(workItem) }
            val scanner = FordEnhancedScanner(channel)
            val report = try {
                scanner.scanAdmitted(awarded.map { (module, request) -> AdmittedFordModuleRead(module, null, request.context) }, fordCapability, UdsElmSetup)
            } finally {
                scanner.restoreObdDefaults()
            }
            awarded.forEach { (module, request) ->
                val result = report.results.firstOrNull { it.module.id == module.id } ?: return@forEach
                val dtcs = result.dtcs.map { RawModuleDtcEvidence(it.code, request.workItem.operationId.value, DtcDescriptionCatalog.descriptionFor(it.code)) }
                val terminal = when (result.status) {
                    FordReadStatus.OK -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.DTC_SET_VALID, ModuleTerminalEvidenceKind.DTC_SET)
                    FordReadStatus.NO_FAULTS -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.VALID_EMPTY_DTC_SET, ModuleTerminalEvidenceKind.DTC_SET)
                    // A failure terminal carries the reason code the ledger's terminal rules name for its kind.
                    FordReadStatus.NEGATIVE -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.SEMANTIC_NEGATIVE, ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE, ModuleTerminalReasonCode.SEMANTIC_NEGATIVE)
                    FordReadStatus.NO_RESPONSE, FordReadStatus.TIMEOUT ->
                        Terminal(ModuleOperationExecution.TIMED_OUT, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TIMEOUT, ModuleTerminalReasonCode.TRANSIENT_TIMEOUT)
                    FordReadStatus.PARSE_FAILURE, FordReadStatus.WRONG_RESPONDER, FordReadStatus.UNVERIFIED_RESPONDER ->
                        Terminal(ModuleOperationExecution.PARSE_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.PARSE_FAILURE, ModuleTerminalReasonCode.PARSER_FAILURE)
                    FordReadStatus.UNREACHABLE_NETWORK, FordReadStatus.MANUAL_SWITCH_UNVERIFIED, FordReadStatus.INTEGRATION_DATA_MISSING ->
                        Terminal(ModuleOperationExecution.DENIED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.DENIED, ModuleTerminalReasonCode.ACCESS_DENIED)
                    FordReadStatus.ADAPTER_ERROR -> Terminal(ModuleOperationExecution.TRANSPORT_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TRANSPORT_FAILURE, ModuleTerminalReasonCode.TRANSPORT_FAILURE)
                }
                terminalize(request, scanId, terminal, dtcs, terminal.reasonCode?.name)
                val observation = directObservation("$scanId-ford-${observations.size}", request.context.generation, request.request.key.address, listOf(request.workItem))
                observations += observation
                if (result.status == FordReadStatus.OK || result.status == FordReadStatus.NO_FAULTS) {
                    completed += DiagnosticModuleResult(requireNotNull(observation.reportedModuleKey))
                }
            }
        }
        return directReadResult(completed, observations)
    }

    /** A direct-read layer step's result: the modules it reached and the modules it observed. */
    private fun directReadResult(
        completed: List<DiagnosticModuleResult>,
        observations: List<RawModuleDiscoveryObservation>,
    ) = DiagnosticLayerResult(
        status = if (completed.isEmpty()) LayerOutcomeStatus.NO_DATA else LayerOutcomeStatus.COMPLETED,
        completedModules = completed,
        moduleDiscoveryObservations = observations,
    )

    /** The Ford catalog modules a Ford scan reads (FordModuleRepository); empty until one is bound. */
    @Volatile
    internal var fordModules: List<FordModule> = emptyList()

    /** The legacy Ford enhanced scan of the given catalog modules over the session. */
    internal suspend fun fordScan(
        session: DiagnosticSession,
        modules: List<FordModule>,
        capability: FordAdapterCapability,
        elmSetup: List<String>,
    ): FordScanReport = runFordEnhancedScan(
        session = session,
        modules = modules,
        capability = capability,
        readSpecs = elmSetup,
        evidenceRecorder = ConnectionRepositoryHolder.evidenceRecorder(),
        connectionSessionId = { ConnectionRepositoryHolder.currentConnectionSessionId().orEmpty() },
        driveSessionId = { ConnectionRepositoryHolder.currentDriveSessionId().orEmpty() },
        operationOverride = AtomicReference(null),
        beginOperation = ConnectionRepositoryHolder::beginOperation,
    )

    private fun terminalize(
        request: PreparedRequest,
        scanId: String,
        terminal: Terminal,
        dtcs: List<RawModuleDtcEvidence>,
        reasonCode: String? = null,
    ) = request.request.terminalizeOrThrow(
        evidenceId = "$scanId-${request.request.key.operationId.value}-${request.request.key.address.canonicalResponseOrTargetAddress}",
        execution = terminal.execution,
        semantic = terminal.semantic,
        outcome = terminal.kind,
        reasonCode = reasonCode,
        dtcs = if (terminal.kind == ModuleTerminalEvidenceKind.DTC_SET) dtcs else emptyList(),
    )

    /** The catalog module at the request's address, else a read-only module named after its response id. */
    private fun PreparedRequest.addressedModule(): VehicleModule {
        val requestId = request.key.address.canonicalRequestAddress.orEmpty()
        val responseId = request.key.address.canonicalResponseOrTargetAddress
        return scanCatalog.firstOrNull {
            it.requestAddress.equals(requestId, ignoreCase = true) && it.responseAddress.equals(responseId, ignoreCase = true)
        }?.copy(protocol = UdsProtocol)
            ?: VehicleModule("UDS_$responseId", "UDS ECU $responseId", requestId, responseId, UdsProtocol, supportsReadDtc = true, supportsClearDtc = false)
    }

    /** The codes the last scan read with [operationId] from the tile's physical address in the publication's generation. */
    private fun scanEvidenceCodes(tile: ModuleUiState, operationId: String): List<String> {
        val physicalId = tile.tileIdentity?.physicalModuleInstanceId ?: return emptyList()
        return scanTileEvidence.filterIsInstance<TileDtcEvidence.Positive>()
            .filter { it.key.operationId.value == operationId && it.key.address == physicalId.address && it.key.physicalGeneration == physicalId.physicalGeneration }
            .flatMap { evidence -> evidence.dtcs.mapNotNull { it.code } }
            .distinct()
    }

    /** The screen's view of a publication; its tiles take their names and clear support from the scan's profile. */
    internal fun toModulesPublicationUiState(state: InstalledModulePublicationState) = ModulesPublicationUiState(
        publicationId = state.publicationId,
        generation = state.generation,
        modules = state.modules.map { tile ->
            scanCatalog.firstOrNull {
                it.requestAddress.equals(tile.module.requestAddress, ignoreCase = true) &&
                    it.responseAddress.equals(tile.module.responseAddress, ignoreCase = true)
            }?.let { catalog -> tile.copy(module = catalog, clearSupported = catalog.supportsClearDtc) }
                .let { it ?: tile }
                .copy(
                    pendingDtcCodes = scanEvidenceCodes(tile, Mode07Operation),
                    permanentDtcCodes = scanEvidenceCodes(tile, Mode0AOperation),
                )
        },
        layerReport = state.layerReport,
        diagnosticPath = state.diagnosticPath,
        scanLogEntry = state.scanLogEntry,
        diagnosticSnapshot = state.diagnosticSnapshot,
    )

    /**
     * Reads one listed module's codes again over UDS (its profile module: the catalog entry a
     * scan tile was matched to); pending and permanent codes of the tile stay as the scan read them.
     */
    internal suspend fun readModuleCodesAwaiting(
        session: ModuleActionSession<ActiveDiagnosticBorrow>,
        selected: ModuleUiState,
        dtcCodes: List<String>,
        admission: CommercialAdmission?,
    ): ModuleTileReadResult {
        commercialPolicy.denial(admission)?.let {
            _statusMessage.value = PlusRequiredMessage
            return ModuleTileReadResult.Rejected.CommercialDenied(it)
        }
        if (_modulesState.value.none { it.module.id == selected.module.id }) {
            _statusMessage.value = ModuleSelectionUnavailableMessage
            return ModuleTileReadResult.Rejected.StaleTileIdentity
        }
        val elmSession = session.elmSession ?: return ModuleTileReadResult.Rejected.UnsupportedTransport
        if (!selected.module.isUds()) return ModuleTileReadResult.Rejected.UnsupportedPhysicalAddress
        val owner = Any()
        synchronized(uiOperationLock) {
            if (legacyModuleOperationOwners.putIfAbsent(selected.module.id, owner) != null) return ModuleTileReadResult.Rejected.DispatchFailed
        }
        try {
            val result = scanAction(elmSession, listOf(selected.module), UdsElmSetup).results.single()
            if (result.status !in ReachedStatuses) {
                replace(selected.module, selected.copy(isScanning = false, error = UdsReadFailedMessage))
                return ModuleTileReadResult.Rejected.DispatchFailed
            }
            replace(selected.module, selected.withUdsResult(result))
            _statusMessage.value = null
            return ModuleTileReadResult.Completed
        } finally {
            synchronized(uiOperationLock) { legacyModuleOperationOwners.remove(selected.module.id, owner) }
        }
    }

    internal suspend fun clearModuleCodesAwaiting(session: ModuleActionSession<ActiveDiagnosticBorrow>, state: ModuleUiState) {
        if (commercialPolicy.denial(commercialPolicy.admit()) != null) {
            _statusMessage.value = PlusRequiredMessage
            return
        }
        if (!state.clearSupported) {
            _statusMessage.value = ModuleClearCoverageBlockedMessage
            return
        }
        val elmSession = session.elmSession ?: run {
            _statusMessage.value = NoActiveSessionMessage
            return
        }
        val ops = UdsModuleClearOps(
            sendClear = { clearAction(elmSession, state.module, UdsElmSetup) },
            readModule = { scanAction(elmSession, listOf(state.module), UdsElmSetup).results.single() },
        )
        val result = VerifyingModuleClearTransport(ops).clearAndVerify()
        val remaining = result.remainingCodes()
        val message = when (result) {
            is MutationResult.SentAndVerified ->
                if (remaining.isNullOrEmpty()) ModuleClearVerifiedMessage else moduleClearIncompleteMessage(remaining.size)
            is MutationResult.SentButUnverified -> ModuleClearUnknownMessage
            is MutationResult.NotSent -> ModuleClearNoConfirmationMessage
        }
        if (remaining != null) {
            // A verified clear also cleared the module's pending codes (ClearDiagnosticInformation).
            replace(state.module, state.copy(dtcCount = remaining.size, dtcCodes = remaining, pendingDtcCodes = emptyList(), lastScanned = System.currentTimeMillis()))
        }
        _statusMessage.value = message
    }

    /** Clear all is offered for BMW D-CAN module lists only; the EDIABAS clear lives with the BMW host. */
    suspend fun clearAllModuleCodesAwaiting(session: DiagnosticSession) = clearAll(link = null)

    suspend fun clearAllModuleCodesAwaiting(link: DiagnosticLink) = clearAll(link)

    /**
     * Clears every listed BMW D-CAN module through the EDIABAS runtime's clear binding for it
     * (over the native link when the action has one, else over the session), verifying each by a
     * re-read; without ready BMW data every module shows the data as unavailable.
     */
    private suspend fun clearAll(link: DiagnosticLink?) {
        if (commercialPolicy.denial(commercialPolicy.admit()) != null) {
            _statusMessage.value = PlusRequiredMessage
            return
        }
        val modules = _modulesState.value
        if (!modules.map { it.module }.isBmwDcanList()) {
            _statusMessage.value = ModuleClearAllUnsupportedMessage
            return
        }
        val runtime = ConnectionRepositoryHolder.bmwEdiabasRuntimeOrNull()
        val executor = runtime?.clearExecutor()
        if (!ConnectionRepositoryHolder.bmwEdiabasBmwDataReady() || runtime == null || executor == null) {
            _modulesState.value = modules.map(RunClearStateMapper(this))
            _statusMessage.value = BmwEdiabasDataUnavailableMessage
            return
        }
        var verified = 0
        for (state in modules) {
            val transport = if (link != null) {
                NativeBmwClearTransport(runtime, executor, state.module)
            } else {
                SessionClearTransport(runtime, executor, state.module)
            }
            val result = transport.clearAndVerify()
            val remaining = result.remainingCodes()
            if (result is MutationResult.SentAndVerified && remaining.isNullOrEmpty()) verified++
            replace(
                state.module,
                if (remaining != null) {
                    state.copy(dtcCount = remaining.size, dtcCodes = remaining, isScanning = false, error = null, lastScanned = System.currentTimeMillis())
                } else {
                    state.copy(isScanning = false, error = if (result is MutationResult.NotSent) ModuleClearNoConfirmationMessage else ModuleClearUnknownMessage)
                },
            )
        }
        _statusMessage.value = moduleClearAllMessage(verified, modules.size)
    }

    /** No session could be borrowed: the engine module shows the codes from live polling. */
    suspend fun showScanUnavailable(dtcCodes: List<String>) {
        _modulesState.value = listOf(
            ModuleUiState(
                module = GENERIC_OBD_MODULE,
                dtcCount = dtcCodes.size,
                dtcCodes = dtcCodes,
                clearSupported = false,
                reason = LivePollingMessage,
            ),
        )
        _statusMessage.value = NoActiveSessionMessage
    }

    suspend fun showReadUnavailable(selected: ModuleUiState, dtcCodes: List<String>) {
        replace(
            selected.module,
            if (selected.module.isEngineModule() || selected.module == GENERIC_OBD_MODULE) {
                selected.copy(dtcCount = dtcCodes.size, dtcCodes = dtcCodes, isScanning = false, reason = LivePollingMessage)
            } else {
                selected.copy(isScanning = false)
            },
        )
        _statusMessage.value = NoActiveSessionMessage
    }

    suspend fun showClearUnavailable(state: ModuleUiState) {
        replace(state.module, state.copy(isScanning = false))
        _statusMessage.value = NoActiveSessionMessage
    }

    fun bmwEdiabasUnavailableState(state: ModuleUiState): ModuleUiState =
        state.copy(isScanning = false, error = BmwEdiabasDataUnavailableMessage)

    private fun replace(module: VehicleModule, state: ModuleUiState) {
        _modulesState.value = _modulesState.value.map { if (it.module.id == module.id) state else it }
    }

    private val scanAction = createModuleScanAction(
        evidenceRecorder = ConnectionRepositoryHolder.evidenceRecorder(),
        connectionSessionId = { ConnectionRepositoryHolder.currentConnectionSessionId().orEmpty() },
        driveSessionId = ConnectionRepositoryHolder::currentDriveSessionId,
        operationOverride = AtomicReference(null),
        beginOperation = ConnectionRepositoryHolder::beginOperation,
        languageProvider = { AppLanguage.EN },
        udsTransactionObserver = udsTransactionObserver,
    )

    private val clearAction = createModuleClearAction(
        evidenceRecorder = ConnectionRepositoryHolder.evidenceRecorder(),
        connectionSessionId = { ConnectionRepositoryHolder.currentConnectionSessionId().orEmpty() },
        driveSessionId = ConnectionRepositoryHolder::currentDriveSessionId,
        beginOperation = ConnectionRepositoryHolder::beginOperation,
        languageProvider = { AppLanguage.EN },
        udsTransactionObserver = udsTransactionObserver,
    )

    /** The UDS work of one capability over the given modules: DTC_READ reads their codes. */
    internal suspend fun executeUdsWork(
        capability: DiagnosticProviderCapability,
        session: DiagnosticSession,
        modules: List<VehicleModule>,
        elmSetup: List<String>,
    ): UdsScanReport = when (capability) {
        DiagnosticProviderCapability.DTC_READ -> scanAction(session, modules, elmSetup)
        else -> UdsScanReport(
            modulesConfigured = modules.size,
            modulesReached = 0,
            totalFaults = 0,
            results = modules.map { UdsModuleResult(it, UdsModuleStatus.ERROR, note = "$capability is not UDS read work") },
        )
    }

    private fun MutationResult<ModuleClearResult>.remainingCodes(): List<String>? =
        when (val verified = (this as? MutationResult.SentAndVerified)?.value) {
            ModuleClearResult.Cleared -> emptyList()
            is ModuleClearResult.NotCleared -> verified.remainingCodes
            null -> null
        }

    private fun ModuleUiState.withUdsResult(result: UdsModuleResult) = copy(
        dtcCount = result.faults.size,
        dtcCodes = result.faults.map { it.code },
        dtcDetails = result.faults.map { ModuleDtcUiState(code = it.code, description = it.description) },
        lastScanned = System.currentTimeMillis(),
        isScanning = false,
        error = null,
    )

    /** How a reconciled tile's codes are read again: through the manifested read operation its identity validated. */
    internal sealed interface ManifestedTileReadPlan {
        val identity: ModuleTileIdentity

        /** ReadDTCInformation on the tile's physical address. */
        data class Uds(override val identity: ModuleTileIdentity) : ManifestedTileReadPlan

        /** The SAE J1979 Mode 03 / 07 / 0A reads on the tile's physical address. */
        data class Generic(override val identity: ModuleTileIdentity) : ManifestedTileReadPlan
    }

    /** A ledger terminal for one request: how it ran, what it meant and the evidence kind. */
    private data class Terminal(
        val execution: ModuleOperationExecution,
        val semantic: ModuleSemanticOutcome,
        val kind: ModuleTerminalEvidenceKind,
        val reasonCode: ModuleTerminalReasonCode? = null,
    )

    private fun GenericDtcModeResult.terminal(): Terminal = when (outcome) {
        GenericDtcModeOutcome.DECODED -> Terminal(
            ModuleOperationExecution.COMPLETED,
            if (codes.isEmpty()) ModuleSemanticOutcome.VALID_EMPTY_DTC_SET else ModuleSemanticOutcome.DTC_SET_VALID,
            ModuleTerminalEvidenceKind.DTC_SET,
        )
        GenericDtcModeOutcome.NO_RESPONSE -> Terminal(ModuleOperationExecution.TIMED_OUT, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TIMEOUT)
        GenericDtcModeOutcome.MALFORMED -> Terminal(ModuleOperationExecution.PARSE_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.PARSE_FAILURE)
        GenericDtcModeOutcome.TRANSPORT_FAILURE -> Terminal(ModuleOperationExecution.TRANSPORT_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TRANSPORT_FAILURE)
    }

    private fun GenericDtcModeResult.failureKind(): ModuleTileReadFailureKind? = when (outcome) {
        GenericDtcModeOutcome.DECODED -> null
        GenericDtcModeOutcome.NO_RESPONSE -> ModuleTileReadFailureKind.NO_RESPONSE
        GenericDtcModeOutcome.MALFORMED -> ModuleTileReadFailureKind.MALFORMED_RESPONSE
        GenericDtcModeOutcome.TRANSPORT_FAILURE -> ModuleTileReadFailureKind.TRANSPORT_FAILURE
    }

    private fun UdsModuleResult.terminal(): Terminal = when (status) {
        UdsModuleStatus.OK -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.DTC_SET_VALID, ModuleTerminalEvidenceKind.DTC_SET)
        UdsModuleStatus.NO_FAULTS -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.VALID_EMPTY_DTC_SET, ModuleTerminalEvidenceKind.DTC_SET)
        UdsModuleStatus.ECU_NEGATIVE -> Terminal(ModuleOperationExecution.COMPLETED, ModuleSemanticOutcome.SEMANTIC_NEGATIVE, ModuleTerminalEvidenceKind.SEMANTIC_NEGATIVE)
        UdsModuleStatus.NO_RESPONSE, UdsModuleStatus.TIMEOUT ->
            Terminal(ModuleOperationExecution.TIMED_OUT, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TIMEOUT)
        UdsModuleStatus.MALFORMED -> Terminal(ModuleOperationExecution.PARSE_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.PARSE_FAILURE)
        UdsModuleStatus.ADAPTER_REJECTED, UdsModuleStatus.ELM_OUTCOME, UdsModuleStatus.TRANSPORT_FAILURE, UdsModuleStatus.ERROR ->
            Terminal(ModuleOperationExecution.TRANSPORT_FAILED, ModuleSemanticOutcome.NONE, ModuleTerminalEvidenceKind.TRANSPORT_FAILURE)
    }

    private fun UdsModuleResult.failureKind(): ModuleTileReadFailureKind? = when (status) {
        UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS -> null
        UdsModuleStatus.ECU_NEGATIVE -> ModuleTileReadFailureKind.ECU_NEGATIVE
        UdsModuleStatus.NO_RESPONSE -> ModuleTileReadFailureKind.NO_RESPONSE
        UdsModuleStatus.TIMEOUT -> ModuleTileReadFailureKind.TIMED_OUT
        UdsModuleStatus.ADAPTER_REJECTED, UdsModuleStatus.ELM_OUTCOME -> ModuleTileReadFailureKind.ADAPTER_REJECTED
        UdsModuleStatus.MALFORMED -> ModuleTileReadFailureKind.MALFORMED_RESPONSE
        UdsModuleStatus.TRANSPORT_FAILURE, UdsModuleStatus.ERROR -> ModuleTileReadFailureKind.TRANSPORT_FAILURE
    }

    private fun PreparedRequest.evidence(failure: ModuleTileReadFailureKind?, dtcs: List<RawModuleDtcEvidence>, detail: String?): TileDtcEvidence {
        val providerId = DiagnosticProviderId(request.providerId)
        return if (failure == null) {
            TileDtcEvidence.Positive(request.key, providerId, dtcs)
        } else {
            TileDtcEvidence.Failed(request.key, providerId, failure, detail?.takeIf { it.isNotBlank() })
        }
    }

    private companion object {
        val ReachedStatuses = setOf(UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS)

        /**
         * The connection has already set the adapter up (echo, linefeeds, protocol); of
         * DEFAULT_ELM_SETUP the command firewall admits only headers and CAN formatting.
         */
        val UdsElmSetup = listOf("ATH1", "ATCAF0")

        const val UdsProtocol = "ISO_TP_CAN_11BIT"
        const val Mode03Operation = "sae-j1979.mode03.read-stored-dtc"
        const val Mode07Operation = "sae-j1979.mode07.read-pending-dtc"
        const val Mode0AOperation = "sae-j1979.mode0a.read-permanent-dtc"

        /** Data the app itself carries: the standards and ZenvoLor's own catalogs. */
        val BundledProvenances = setOf(DiagnosticDataProvenance.STANDARD, DiagnosticDataProvenance.ZENVOLOR_NATIVE)
    }
}
