package zenvolor.ui.modules

import androidx.lifecycle.ViewModel
import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.connection.IsoTpLogicalRequestTransport
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.link.DiagnosticLink
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannel
import com.welrivex.dashobd.uds.UdsModuleResult
import com.welrivex.dashobd.uds.UdsModuleStatus
import com.welrivex.dashobd.uds.UdsTransactionObserver
import com.welrivex.dashobd.uds.UniversalUdsScanner
import com.welrivex.dashobd.vehicle.VehicleModule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import zenvolor.account.AccountRuntimeHolder
import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.diagnostic.ModuleClearResult
import zenvolor.diagnostic.MutationResult
import zenvolor.diagnostic.UdsModuleClearOps
import zenvolor.diagnostic.VerifyingModuleClearTransport
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.report.ModuleScanReportContext
import zenvolor.scanner.ImmutableInstalledModulePublicationState
import zenvolor.scanner.InstalledModuleExportCounts
import zenvolor.scanner.InstalledModulePreAdmissionFailure
import zenvolor.scanner.InstalledModuleReconciliation
import zenvolor.scanner.InstalledModuleScanExecutionResult
import zenvolor.scanner.ReconciledOutcome
import zenvolor.scanner.SuccessReportModel
import zenvolor.vehicle.VehicleDiagnosticEntryContext
import java.util.UUID

/**
 * ViewModel for the Modules screen: scans the vehicle profile's modules over UDS, reads and clears
 * one module's codes, and clears all modules. Scan and read need an admission for
 * ADVANCED_MODULE_READING (PLUS); clear and clear all are admitted at the call.
 *
 * Written from its callers (scanAndObserveModules, readSelectedModuleAndObserve,
 * clearSessionModuleCodes, clearAllAwaitingModuleCodes, the show*Unavailable forwarders and the
 * state mappers). The layered scan (LayeredModuleScanTransaction, zenvolor.diagnostic.layers, the
 * installed-module reconciler) is left out, so a scan reads the profile's modules directly and its
 * publication carries no reconciled records.
 */
class ModulesViewModel internal constructor(
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
    private val udsTransactionObserver: UdsTransactionObserver = UdsTransactionObserver.NONE,
) : ViewModel() {
    private val commercialPolicy = ModulesCommercialPolicy(gatekeeper)

    private val _modulesState = MutableStateFlow<List<ModuleUiState>>(emptyList())
    val modulesState: StateFlow<List<ModuleUiState>> = _modulesState.asStateFlow()

    /** The last action's message for the screen; null when it has nothing to say. */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private var generation = 0L

    /** Bound by VehicleDiagnosticEntryHost; when set, its profile names the modules a scan reads. */
    @Volatile
    private var vehicleContext: VehicleDiagnosticEntryContext? = null

    fun setVehicleContext(context: VehicleDiagnosticEntryContext) {
        vehicleContext = context
    }

    fun admit(): CommercialAdmission? = commercialPolicy.admit()

    internal suspend fun scanModulesAwaiting(
        session: ModuleActionSession<ActiveDiagnosticBorrow>,
        dtcCodes: List<String>,
        admission: CommercialAdmission?,
    ): InstalledModuleScanExecutionResult {
        commercialPolicy.denial(admission)?.let {
            _statusMessage.value = PlusRequiredMessage
            return InstalledModuleScanExecutionResult.NotAdmitted(InstalledModulePreAdmissionFailure.CommercialDenied(it))
        }
        val elmSession = session.elmSession ?: run {
            _statusMessage.value = NoActiveSessionMessage
            return InstalledModuleScanExecutionResult.NotAdmitted(InstalledModulePreAdmissionFailure.MissingPhysicalGeneration)
        }
        val catalog = (vehicleContext?.profile ?: elmSession.vehicleProfile)?.modules.orEmpty().filter { it.isUds() && it.supportsReadDtc }
        val report = scanner(elmSession).scan(catalog)
        val reached = report.filter { it.status in ReachedStatuses }
        val modules = reached.map { it.toUiState() }
        val scanGeneration = ++generation
        val counts = InstalledModuleExportCounts(
            installed = reached.size,
            absent = report.count { it.status == UdsModuleStatus.NO_RESPONSE || it.status == UdsModuleStatus.TIMEOUT },
            unavailable = 0,
            denied = 0,
            failed = report.count { it.status !in ReachedStatuses && it.status != UdsModuleStatus.NO_RESPONSE && it.status != UdsModuleStatus.TIMEOUT },
        )
        val outcome = ReconciledOutcome(
            scanGeneration,
            InstalledModuleReconciliation(scanGeneration, emptyList(), emptyList(), emptyList(), counts, emptyMap()),
            SuccessReportModel(scanGeneration, emptyList(), counts),
        )
        _modulesState.value = modules
        _statusMessage.value = if (reached.isEmpty() && report.isNotEmpty()) UdsReadFailedMessage else null
        return InstalledModuleScanExecutionResult.Published(
            outcome,
            ImmutableInstalledModulePublicationState(
                UUID.randomUUID().toString(), scanGeneration, outcome, modules, null, null, null, null,
                ModuleScanReportContext.fromOutcome(outcome), emptyMap(), emptyList(),
            ),
        )
    }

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
        val result = scanner(elmSession).scan(listOf(selected.module)).single()
        if (result.status !in ReachedStatuses) {
            replace(selected.module, selected.copy(isScanning = false, error = UdsReadFailedMessage))
            return ModuleTileReadResult.Rejected.DispatchFailed
        }
        replace(selected.module, result.toUiState())
        _statusMessage.value = null
        return ModuleTileReadResult.Completed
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
        val scanner = scanner(elmSession)
        val ops = UdsModuleClearOps(
            sendClear = { scanner.clearModule(state.module, UdsElmSetup).also { scanner.restoreObdDefaults() } },
            readModule = { scanner.scan(listOf(state.module)).single() },
        )
        val result = VerifyingModuleClearTransport(ops).clearAndVerify()
        val remaining = when (val verified = (result as? MutationResult.SentAndVerified)?.value) {
            ModuleClearResult.Cleared -> emptyList()
            is ModuleClearResult.NotCleared -> verified.remainingCodes
            null -> null
        }
        val message = when (result) {
            is MutationResult.SentAndVerified ->
                if (remaining.isNullOrEmpty()) ModuleClearVerifiedMessage else moduleClearIncompleteMessage(remaining.size)
            is MutationResult.SentButUnverified -> ModuleClearUnknownMessage
            is MutationResult.NotSent -> ModuleClearNoConfirmationMessage
        }
        if (remaining != null) {
            replace(state.module, state.copy(dtcCount = remaining.size, dtcCodes = remaining, lastScanned = System.currentTimeMillis()))
        }
        _statusMessage.value = message
    }

    /** Clear all is offered for BMW D-CAN module lists only; the EDIABAS clear lives with the BMW host. */
    suspend fun clearAllModuleCodesAwaiting(session: DiagnosticSession) = clearAll()

    suspend fun clearAllModuleCodesAwaiting(link: DiagnosticLink) = clearAll()

    private fun clearAll() {
        if (commercialPolicy.denial(commercialPolicy.admit()) != null) {
            _statusMessage.value = PlusRequiredMessage
            return
        }
        if (!_modulesState.value.map { it.module }.isBmwDcanList()) {
            _statusMessage.value = ModuleClearAllUnsupportedMessage
            return
        }
        if (!ConnectionRepositoryHolder.bmwEdiabasBmwDataReady()) {
            _modulesState.value = _modulesState.value.map(RunClearStateMapper(this))
            _statusMessage.value = BmwEdiabasDataUnavailableMessage
        }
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

    private fun scanner(session: DiagnosticSession) =
        UniversalUdsScanner(
            ElmSessionUdsChannel(session.adapter),
            generation = { session.connectionSessionId },
            transactionObserver = udsTransactionObserver,
        )

    private suspend fun UniversalUdsScanner.scan(modules: List<VehicleModule>): List<UdsModuleResult> =
        try {
            scanModules(modules, UdsElmSetup).results
        } finally {
            restoreObdDefaults()
        }

    private fun UdsModuleResult.toUiState() = ModuleUiState(
        module = module,
        dtcCount = faults.size,
        dtcCodes = faults.map { it.code },
        dtcDetails = faults.map { ModuleDtcUiState(code = it.code, description = it.description) },
        lastScanned = System.currentTimeMillis(),
        clearSupported = module.supportsClearDtc,
        provenanceLabels = listOf("UDS"),
    )

    private companion object {
        val ReachedStatuses = setOf(UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS)

        /**
         * The connection has already set the adapter up (echo, linefeeds, protocol); of
         * DEFAULT_ELM_SETUP the command firewall admits only headers and CAN formatting.
         */
        val UdsElmSetup = listOf("ATH1", "ATCAF0")
    }
}

/**
 * UDS over the session's ELM327 adapter with CAN auto-formatting off: each request goes out as one
 * padded ISO-TP single frame under the transport's logical-request authority. The app's own
 * channel (UdsElm327Channel) is left out with zenvolor.obd.CloneSafeElm327Transport.
 */
private class ElmSessionUdsChannel(private val adapter: Elm327Adapter) : UdsChannel {
    override suspend fun command(command: String, timeoutMs: Long): String = adapter.transact(command, timeoutMs)

    override suspend fun requestWithFlowControl(request: String, flowControl: String, readTimeoutMs: Long): String =
        adapter.transact(request, readTimeoutMs)

    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
    ): String {
        val payload = request.split(' ').filter { it.isNotEmpty() }.map { it.toInt(16) }
        require(payload.size <= 7) { "multi-frame UDS requests are not supported by this channel" }
        val isoTp = adapter.transport as? IsoTpLogicalRequestTransport
        isoTp?.beginIsoTpRequest(payload.map { it.toByte() }.toByteArray(), addressing)
        return try {
            val frame = (listOf(payload.size) + payload).let { it + List(8 - it.size) { 0 } }
            adapter.transact(frame.joinToString(" ") { "%02X".format(it) }, readTimeoutMs)
        } finally {
            isoTp?.endIsoTpRequest()
        }
    }
}
