/*
 * Drives the Service Functions screen. It turns catalog functions into status items, gates manual
 * VIN and mileage reads behind a commercial-admission check, and runs selected functions. A run
 * usually starts with prepareExecutionRequest or prepareExecutionConfirmation, which store a
 * pending request holding a snapshot of the admission. The confirm and execute calls then look
 * that request up by an equal function list. executeRequestAwaiting takes the single-run flag,
 * checks the denial again, and runs a preflight for read-only batches. It then sends mutating
 * batches through the execution coordinator and runs the rest directly. Its finally block resets
 * every piece of run state held in the flows.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.safety.OperationGuard
import com.welrivex.dashobd.safety.OperationRequirement
import com.welrivex.dashobd.safety.OperationValidationResult
import com.welrivex.dashobd.safety.RiskLevel
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import com.welrivex.dashobd.servicefunctions.ServiceFunctionStepRunner
import zenvolor.account.AccountRuntimeHolder
import zenvolor.diagnostic.DiagnosticDispatchContinuation
import zenvolor.diagnostic.DiagnosticDispatchDeniedException
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidencePhase
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.diagnostic.MutationResult
import zenvolor.diagnostic.OperationExecutionState
import zenvolor.diagnostic.ServiceFunctionAction
import zenvolor.diagnostic.ServiceFunctionCommercialPolicy
import zenvolor.diagnostic.ServiceFunctionConfirmation
import zenvolor.diagnostic.ServiceFunctionExecutionBlock
import zenvolor.diagnostic.ServiceFunctionExecutionCoordinator
import zenvolor.diagnostic.ServiceFunctionExecutionOutcome
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.expertmode.ExpertModeServiceHolder
import zenvolor.obd.VehicleMileageReader
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.packagedDataIssue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * resolvedIdentity joins eight fields with "|" and writes "?" for each null, so with no profile
 * and no identity it is eight question marks joined by bars. providerId falls back from the
 * adapter identifier to the adapter name to "unidentified". For a transport type named T with
 * neither value, it is "elm:T:unidentified". toExecutionAction copies these authority values into
 * each ServiceFunctionAction.
 */
fun serviceFunctionExecutionContext(
    identity: VehicleIdentityState?,
    vehicleProfile: VehicleProfile?,
    adapterProfile: AdapterCapabilityProfile,
    liveState: VehicleLiveState,
    connectionGeneration: Long,
): ServiceFunctionExecutionContext = ServiceFunctionExecutionContext(
    vehicleProfile = vehicleProfile,
    adapterProfile = adapterProfile,
    liveState = liveState,
    authority = ServiceFunctionExecutionAuthority(
        resolvedIdentity = listOf(
            vehicleProfile?.profileId,
            identity?.yearField?.value?.toString(),
            identity?.makeField?.value,
            identity?.modelField?.value,
            identity?.trimField?.value,
            identity?.platformField?.value,
            identity?.provenance?.name,
            identity?.applicability?.name,
        ).joinToString("|") { it ?: "?" },
        providerId =
            "elm:${adapterProfile.transportType.name}:" +
                (
                    adapterProfile.adapterIdentifier
                        ?: adapterProfile.adapterName
                        ?: "unidentified"
                    ),
        connectionGeneration = connectionGeneration,
    ),
)

/**
 * ViewModel for the Service Functions screen.
 */
internal class ServiceFunctionsViewModel(
    private val evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
    private val connectionSessionId: () -> String? = { null },
    private val driveSessionId: () -> String? = { null },
    private val beginOperation: (String) -> String? = { null },
    executionCoordinator: ServiceFunctionExecutionCoordinator? = null,
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
    expertModeActive: () -> Boolean = { ExpertModeServiceHolder.service.isActive() },
) : ViewModel() {
    // Built from the same gatekeeper and expertModeActive that the default coordinator receives,
    // so local denial checks and coordinator checks read the same inputs.
    internal val commercialPolicy = ServiceFunctionCommercialPolicy(gatekeeper, expertModeActive)
    // An injected coordinator is used as given; otherwise one is built from this view model's
    // recorder and session-id providers.
    private val executionCoordinator = executionCoordinator ?: ServiceFunctionExecutionCoordinator(
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        gatekeeper = gatekeeper,
        expertModeActive = expertModeActive,
    )

    // The request chosen for the next run, matched only by an equal function list. It is replaced
    // by each prepare call, cleared when a prepare is refused, and cleared when
    // executeRequestAwaiting starts, so one prepared request runs at most once.
    private var pendingRequest: ExecutionRequest? = null

    // Internal rather than private, so other code in the module can write it. The load failure
    // path in loadFunctions resets it to an empty map.
    internal val _itemsByCategory = MutableStateFlow<Map<ServiceFunctionCategory, List<ServiceFunctionUiItem>>>(emptyMap())
    val itemsByCategory: StateFlow<Map<ServiceFunctionCategory, List<ServiceFunctionUiItem>>> = _itemsByCategory.asStateFlow()

    // Reads NoFunctionsApplicable until a load reports otherwise.
    internal val _catalogLoadState = MutableStateFlow<ServiceFunctionCatalogLoadState>(ServiceFunctionCatalogLoadState.NoFunctionsApplicable)
    val catalogLoadState: StateFlow<ServiceFunctionCatalogLoadState> = _catalogLoadState.asStateFlow()

    // Serves as the one-run-at-a-time lock through compareAndSet in executeRequestAwaiting.
    // prepareExecutionRequest also reads it to refuse preparing while a run is in progress.
    private val _isExecuting = MutableStateFlow(false)
    val isExecuting: StateFlow<Boolean> = _isExecuting.asStateFlow()

    // Running only between the preflight and the finally of executeRequestAwaiting; Idle
    // otherwise.
    private val _executionState = MutableStateFlow<OperationExecutionState>(OperationExecutionState.Idle)
    val executionState: StateFlow<OperationExecutionState> = _executionState.asStateFlow()

    // Holds function names and "FAILED: reason" lines. Each new attempt clears it, and
    // blockedExecution appends to it.
    private val _executionLog = MutableStateFlow<List<String>>(emptyList())
    val executionLog: StateFlow<List<String>> = _executionLog.asStateFlow()

    // Cleared at the start of each run, inside executeFunctionsInternal, and again in the run's
    // finally, so no prompt outlives its run.
    internal val _pendingUserAction = MutableStateFlow<String?>(null)
    val pendingUserAction: StateFlow<String?> = _pendingUserAction.asStateFlow()
    // acknowledgeUserAction completes this deferred, possibly from another thread, hence
    // @Volatile. The run's finally cancels and drops it so nothing keeps waiting after the run
    // ends.
    @Volatile internal var _acknowledgeDeferred: CompletableDeferred<Unit>? = null

    // Only replaced by a non-blank auto VIN or a non-null read result, so a failed or empty read
    // keeps the last known VIN.
    private val _vinValue = MutableStateFlow<String?>(null)
    val vinValue: StateFlow<String?> = _vinValue.asStateFlow()

    // Set to Ready when a refresh is accepted, or to the Blocked denial published by
    // manualVinReadDenial.
    private val _vinRefreshResult = MutableStateFlow<ServiceFunctionConfirmation?>(null)
    val vinRefreshResult: StateFlow<ServiceFunctionConfirmation?> = _vinRefreshResult.asStateFlow()

    // Display text of the last mileage read. It becomes null when a read that was not denied found
    // no mileage.
    private val _mileageValue = MutableStateFlow<String?>(null)
    val mileageValue: StateFlow<String?> = _mileageValue.asStateFlow()

    // Does nothing when no deferred exists. Completing an already completed deferred also has no
    // further effect.
    fun acknowledgeUserAction() {
        _acknowledgeDeferred?.complete(Unit)
    }

    // The load runs in viewModelScope, so the call returns at once and results arrive through
    // catalogLoadState and itemsByCategory.
    fun loadFunctions(
        context: Context,
        vehicleProfile: VehicleProfile?,
        adapterProfile: AdapterCapabilityProfile?,
        liveState: VehicleLiveState = VehicleLiveState(),
        vehicleMake: String? = null
    ) {
        viewModelScope.launch {
            try {
                // The profile's make takes precedence; vehicleMake is only used when there is no
                // profile or the profile has no make.
                loadFunctionsStep(context, vehicleProfile?.make ?: vehicleMake, vehicleProfile, adapterProfile, liveState)
            } catch (e: Exception) {
                // Any exception from the load step becomes a single LIST-stage issue for
                // "function_packs", and the items are cleared so no stale catalog stays visible.
                _catalogLoadState.value = ServiceFunctionCatalogLoadState.Unavailable(
                    listOf(packagedDataIssue("function_packs", AssetLoadStage.LIST, e)),
                )
                _itemsByCategory.value = emptyMap()
            }
        }
    }

    fun setAutoVin(vin: String?) {
        // Null and blank values are ignored so an automatic read never erases a known VIN.
        if (!vin.isNullOrBlank()) {
            _vinValue.value = vin
        }
    }

    /**
     * Read-only VIN query. Reads from the session first and falls back to the
     * on-demand read when the session reports no VIN.
     */
    fun refreshVin(
        session: DiagnosticSession?,
        onDemandRead: suspend (() -> String?) = { null }
    ): ServiceFunctionConfirmation {
        // The admission is taken once; every later check in this refresh, including those inside
        // the coroutine, reuses this snapshot.
        val admission = commercialPolicy.admit()
        // A denial is published and returned at once, before Ready is set or any coroutine starts.
        manualVinReadDenial(admission)?.let { return it }
        _vinRefreshResult.value = ServiceFunctionConfirmation.Ready
        viewModelScope.launch {
            // Checked again inside the coroutine because the policy's other inputs, such as expert
            // mode, can change between the call and the launch.
            if (manualVinReadDenial(admission) != null) return@launch
            // Per-phase flag: the continuation checks the denial only until one check passes.
            // Resetting it later gives the fallback read its own check.
            var dispatchStarted = false
            // The continuation rejects a dispatch by throwing DiagnosticDispatchDeniedException,
            // which ends the refresh in the catch below. VinSessionReader calls checkBeforeAttempt
            // on it unless the transport is a bridge.
            val runtimeContinuation = DiagnosticDispatchContinuation {
                if (!dispatchStarted) {
                    manualVinReadDenial(admission)?.let { denial ->
                        throw DiagnosticDispatchDeniedException(userMessage(denial.reason))
                    }
                    dispatchStarted = true
                }
            }
            try {
                // With no session, sessionResult is null and the flow goes straight to the
                // on-demand fallback.
                val sessionResult = session?.let { activeSession ->
                    withContext(runtimeContinuation) {
                        VinSessionReader(activeSession, runtimeContinuation)()
                    }
                }
                // A resolved but blank VIN gives null without a fallback. Conflict also gives null
                // with no fallback. Only Unavailable or no session tries the on-demand read.
                val vin = when (sessionResult) {
                    is DiagnosticSession.VinReadResult.Resolved ->
                        sessionResult.value.takeIf { it.isNotBlank() }
                    DiagnosticSession.VinReadResult.Conflict -> null
                    DiagnosticSession.VinReadResult.Unavailable, null -> {
                        // Checked again before the second read so a denial that arrived during the
                        // session read stops the fallback.
                        if (manualVinReadDenial(admission) != null) return@launch
                        dispatchStarted = false
                        withContext(runtimeContinuation) {
                            onDemandRead()
                        }
                    }
                }
                // A null result keeps the previous VIN instead of clearing it.
                _vinValue.value = vin ?: _vinValue.value
            } catch (e: DiagnosticDispatchDeniedException) {
                // The denial has already been published by manualVinReadDenial.
            }
        }
        // Ready only means the read was started; the value arrives later through vinValue.
        return ServiceFunctionConfirmation.Ready
    }

    /**
     * Read-only best-effort odometer query.
     */
    fun refreshMileage(
        session: DiagnosticSession?,
        onDemandTransact: suspend ((String) -> String?) = { null }
    ): ServiceFunctionConfirmation {
        // As with VIN refresh, one admission snapshot serves the up-front check, the in-coroutine
        // check and every per-command check made by MileageReader.
        val admission = commercialPolicy.admit()
        manualReadDenial(admission)?.let { return it }
        viewModelScope.launch {
            if (manualReadDenial(admission) != null) return@launch
            // MileageReader sets this when its own denial check refuses a command; it then sends
            // nothing and returns null for that command.
            val readDenied = Ref.BooleanRef()
            val reader = MileageReader(this@ServiceFunctionsViewModel, admission, readDenied, session, onDemandTransact)
            // Every command that the best-effort read asks for passes through the reader, which
            // uses the session when there is one and onDemandTransact otherwise.
            val read = VehicleMileageReader.readBestEffortMileage { command -> reader(command) }
            // After a denial the shown mileage stays unchanged, so the null from the refused
            // command does not blank it.
            if (!readDenied.element) {
                _mileageValue.value = read.mileageOrNull()?.displayText
            }
        }
        return ServiceFunctionConfirmation.Ready
    }

    // Asks the policy with an empty function list, so the answer depends only on the admission and
    // the policy's own state. A denial appends a FAILED log line as a side effect.
    internal fun manualReadDenial(admission: CommercialAdmission?): ServiceFunctionConfirmation.Blocked? {
        val denial = commercialPolicy.denial(emptyList(), admission) ?: return null
        blockedExecution(userMessage(denial))
        return ServiceFunctionConfirmation.Blocked(denial)
    }

    // Same check as manualReadDenial, but it also publishes the denial to vinRefreshResult for the
    // VIN UI.
    private fun manualVinReadDenial(admission: CommercialAdmission?): ServiceFunctionConfirmation.Blocked? {
        manualReadDenial(admission)?.let { denial ->
            _vinRefreshResult.value = denial
            return denial
        }
        return null
    }

    internal fun resolveUiItem(
        fn: ServiceFunction,
        vehicleProfile: VehicleProfile?,
        adapterProfile: AdapterCapabilityProfile?,
        liveState: VehicleLiveState,
        guard: OperationGuard
    ): ServiceFunctionUiItem {
        // Blocked is never executable.
        if (fn.parsedRiskLevel == RiskLevel.BLOCKED || fn.isCoverageBlocked) {
            // A coverage block takes precedence: a function that is both risk-blocked and
            // coverage-blocked shows UNSPECIFIED, not BLOCKED.
            val status = if (fn.isCoverageBlocked) ServiceFunctionStatus.UNSPECIFIED else ServiceFunctionStatus.BLOCKED
            return ServiceFunctionUiItem(
                fn, status,
                fn.blockedReason ?: "This function is blocked until vehicle-specific coverage is verified."
            )
        }

        // The adapter check comes before the profile check, so with neither present the item
        // reports the adapter.
        if (adapterProfile == null) {
            return ServiceFunctionUiItem(fn, ServiceFunctionStatus.ADAPTER_NOT_CAPABLE,
                "Connect an OBD adapter to use this function.")
        }
        if (fn.parsedRequirements.contains(OperationRequirement.VEHICLE_PROFILE_REQUIRED) && vehicleProfile == null) {
            return ServiceFunctionUiItem(fn, ServiceFunctionStatus.VEHICLE_PROFILE_REQUIRED,
                "Please select your vehicle to continue.")
        }

        // The guard runs only for functions that passed the blocked, adapter and profile checks
        // above.
        val result = guard.validate(fn, vehicleProfile, adapterProfile, liveState)

        return when (result) {
            is OperationValidationResult.Approved -> {
                // Reading the risk level is wrapped because it can throw; a failure counts as LOW.
                // HIGH or MEDIUM shows a warning, and any other level is plain AVAILABLE.
                val risk = runCatching { fn.parsedRiskLevel }.getOrNull() ?: RiskLevel.LOW
                val status = when (risk) {
                    RiskLevel.HIGH, RiskLevel.MEDIUM -> ServiceFunctionStatus.AVAILABLE_WITH_WARNING
                    else -> ServiceFunctionStatus.AVAILABLE
                }
                ServiceFunctionUiItem(fn, status)
            }
            is OperationValidationResult.Blocked -> {
                // Adapter failures win over profile failures. Each branch shows the message of the
                // first failure of its own kind.
                val adapterCodes = setOf(OperationRequirement.ADAPTER_SUPPORTS_ISOTP, OperationRequirement.ADAPTER_SUPPORTS_HEADERS)
                val hasAdapterFailure = result.failures.any { it.requirement in adapterCodes }
                val hasProfileFailure = result.failures.any { it.requirement == OperationRequirement.VEHICLE_PROFILE_REQUIRED }

                when {
                    hasAdapterFailure -> ServiceFunctionUiItem(fn, ServiceFunctionStatus.ADAPTER_NOT_CAPABLE,
                        result.failures.firstOrNull { it.requirement in adapterCodes }?.userMessage)
                    hasProfileFailure -> ServiceFunctionUiItem(fn, ServiceFunctionStatus.VEHICLE_PROFILE_REQUIRED,
                        result.failures.firstOrNull { it.requirement == OperationRequirement.VEHICLE_PROFILE_REQUIRED }?.userMessage)
                    else -> {
                        // Guard failures that are neither adapter nor profile failures leave the
                        // item available: LOW risk stays AVAILABLE, and any other risk shows a
                        // warning. All failure messages are joined as the note, e.g. failures "A"
                        // and "B" give "A; B".
                        val risk = runCatching { fn.parsedRiskLevel }.getOrNull() ?: RiskLevel.LOW
                        ServiceFunctionUiItem(fn,
                            when (risk) {
                                RiskLevel.LOW -> ServiceFunctionStatus.AVAILABLE
                                else -> ServiceFunctionStatus.AVAILABLE_WITH_WARNING
                            },
                            result.failures.joinToString("; ") { it.userMessage })
                    }
                }
            }
        }
    }

    /**
     * Executes a single function and returns once execution completes.
     */
    suspend fun executeFunctionAwaiting(
        fn: ServiceFunction,
        session: DiagnosticSession?,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionExecutionResult = executeFunctionsAwaiting(listOf(fn), session, context)

    // Replaces any earlier pending request with a new one holding a fresh admission, then runs the
    // shared confirmation checks.
    fun prepareExecutionConfirmation(
        functions: List<ServiceFunction>,
        context: ServiceFunctionExecutionContext,
        explicitlyAuthorized: Boolean,
    ): ServiceFunctionConfirmation {
        // toList stores a separate list, so later changes to the caller's list do not change the
        // pending request.
        val pending = ExecutionRequest(functions.toList(), commercialPolicy.admit())
        pendingRequest = pending
        return prepareConfirmation(pending, context, explicitlyAuthorized)
    }

    // Prepares without confirming; true means a request is now pending for
    // confirmPreparedExecution or executePreparedFunctionsAwaiting.
    internal fun prepareExecutionRequest(functions: List<ServiceFunction>): Boolean {
        // Cleared first so a refused call leaves nothing that could run later.
        pendingRequest = null
        // An empty list or a run in progress is refused without logging anything.
        if (functions.isEmpty() || _isExecuting.value) return false
        val request = ExecutionRequest(functions.toList(), commercialPolicy.admit())
        commercialPolicy.denial(request.functions, request.admission)?.let { denial ->
            _executionLog.value = emptyList()
            blockedExecution(userMessage(denial))
            return false
        }
        pendingRequest = request
        return true
    }

    internal fun confirmPreparedExecution(
        functions: List<ServiceFunction>,
        context: ServiceFunctionExecutionContext,
        explicitlyAuthorized: Boolean,
    ): ServiceFunctionConfirmation {
        // Needs a request prepared earlier with an element-wise equal function list. Otherwise it
        // returns NO_CONFIRMATION without logging.
        val pending = pendingRequest?.takeIf { it.functions == functions }
            ?: return ServiceFunctionConfirmation.Blocked(ServiceFunctionExecutionBlock.NO_CONFIRMATION)
        return prepareConfirmation(pending, context, explicitlyAuthorized)
    }

    private fun prepareConfirmation(
        request: ExecutionRequest,
        context: ServiceFunctionExecutionContext,
        explicitlyAuthorized: Boolean,
    ): ServiceFunctionConfirmation {
        // The request's stored admission is reused, so a confirmation is judged against the
        // admission taken when it was prepared.
        val functions = request.functions
        commercialPolicy.denial(functions, request.admission)?.let { denial ->
            pendingRequest = null
            _executionLog.value = emptyList()
            blockedExecution(userMessage(denial))
            return ServiceFunctionConfirmation.Blocked(denial)
        }
        // toExecutionAction returns null only for an empty list, which is reported as
        // COVERAGE_UNAVAILABLE.
        val action = toExecutionAction(functions, context)
            ?: return ServiceFunctionConfirmation.Blocked(ServiceFunctionExecutionBlock.COVERAGE_UNAVAILABLE)
        val confirmation = executionCoordinator.prepareConfirmation(action, explicitlyAuthorized)
        // A coordinator block rebuilds the log as the function names followed by one FAILED line.
        // The pending request is kept in this case.
        if (confirmation is ServiceFunctionConfirmation.Blocked) {
            _executionLog.value = emptyList()
            functions.forEach { appendLog(it.name) }
            appendLog("FAILED: ${userMessage(confirmation.reason)}")
        }
        return confirmation
    }

    suspend fun executeFunctionsAwaiting(
        functions: List<ServiceFunction>,
        session: DiagnosticSession?,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionExecutionResult {
        // Unlike executePreparedFunctionsAwaiting, this works without a prior prepare: without a
        // matching pending request it builds one with a fresh admission.
        val pending = pendingRequest?.takeIf { it.functions == functions }
            ?: ExecutionRequest(functions.toList(), commercialPolicy.admit())
        return executeRequestAwaiting(pending, session, context)
    }

    internal suspend fun executePreparedFunctionsAwaiting(
        functions: List<ServiceFunction>,
        session: DiagnosticSession?,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionExecutionResult {
        // Runs only a request that was prepared with an equal function list; anything else is
        // refused with a request to prepare again.
        val pending = pendingRequest?.takeIf { it.functions == functions }
        if (pending != null) {
            return executeRequestAwaiting(pending, session, context)
        }
        return blockedExecution("Prepare this service function again before execution.")
    }

    private suspend fun executeRequestAwaiting(
        request: ExecutionRequest,
        session: DiagnosticSession?,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionExecutionResult {
        // The flag is claimed before the try, so a refused caller never reaches the finally and
        // cannot clear the flag of the run already in progress.
        if (!_isExecuting.compareAndSet(false, true)) {
            return ServiceFunctionExecutionResult.Blocked("Another service function is already running.")
        }
        return try {
            // The pending request is used up here so the same preparation cannot start a second
            // run.
            pendingRequest = null
            _executionLog.value = emptyList()
            _pendingUserAction.value = null
            val functions = request.functions
            // The denial is checked again with the request's admission because the policy state
            // may have changed since it was prepared.
            commercialPolicy.denial(functions, request.admission)?.let { denial ->
                return blockedExecution(userMessage(denial))
            }

            // Only read-only batches get the local preflight. A mutating batch leaves
            // preconditions to the coordinator, whose PRECONDITIONS_FAILED outcome
            // executeMutatingFunctions turns back into a preflight message.
            val preflightFailure = if (functions.any { it.isMutating }) {
                null
            } else {
                preflightFailure(functions, context)
            }
            if (preflightFailure != null) {
                functions.forEach { appendLog(it.name) }
                appendLog("FAILED: $preflightFailure")
                return ServiceFunctionExecutionResult.Blocked(preflightFailure)
            }
            // The state is named after the first function. Cancellation is offered only when no
            // function in the batch mutates.
            _executionState.value = OperationExecutionState.Running(
                operationName = functions.firstOrNull()?.name ?: "Service function",
                cancellationAllowed = functions.none { it.isMutating },
            )

            // One mutating function is enough to send the whole batch through the coordinator.
            if (functions.any { it.isMutating }) {
                executeMutatingFunctions(request, session, context)
            } else {
                executeFunctionsInternal(request, session, DispatchProgress())
            }
        } finally {
            // The reset order matters: the ack wait is cancelled and the state set to Idle before
            // the run flag is released, so a new run cannot start against leftover state.
            _acknowledgeDeferred?.cancel()
            _acknowledgeDeferred = null
            _pendingUserAction.value = null
            _executionState.value = OperationExecutionState.Idle
            _isExecuting.value = false
        }
    }

    private suspend fun executeMutatingFunctions(
        request: ExecutionRequest,
        session: DiagnosticSession?,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionExecutionResult {
        val functions = request.functions
        // Created once per batch; the dispatch lambda reads it to tell NotSent from
        // SentButUnverified when the detailed result is Blocked.
        val progress = DispatchProgress()
        val action = toExecutionAction(functions, context)
            ?: return ServiceFunctionExecutionResult.Blocked("No service function was selected.")
        // Captures the detailed result from inside dispatch, because the coordinator returns only
        // a neutral outcome.
        var result: ServiceFunctionExecutionResult? = null
        val neutralResult = executionCoordinator.executeConfirmed(
            currentAction = action,
            dispatch = {
                val executionResult = executeFunctionsInternal(request, session, progress)
                result = executionResult
                when (executionResult) {
                    // Success maps to SentAndVerified. Blocked counts as not sent only if no
                    // physical dispatch began. Failed is always treated as sent but unverified.
                    ServiceFunctionExecutionResult.Success -> MutationResult.SentAndVerified(Unit)
                    is ServiceFunctionExecutionResult.Blocked ->
                        if (progress.physicalStarted) MutationResult.SentButUnverified(executionResult.reason)
                        else MutationResult.NotSent(executionResult.reason)
                    is ServiceFunctionExecutionResult.Failed ->
                        MutationResult.SentButUnverified(executionResult.reason)
                }
            },
            verifyReadOnly = {
                session?.let { verifyServiceFunctions(it) } == true
            },
        )
        // Success returns the detailed result, or plain Success if dispatch never ran. NotSent
        // prefers the detailed result over Failed(reason). OutcomeUnknown keeps only a detailed
        // Failed; a detailed Success or Blocked becomes Failed(detail).
        return when (neutralResult) {
            ServiceFunctionExecutionOutcome.Success ->
                result ?: ServiceFunctionExecutionResult.Success
            ServiceFunctionExecutionOutcome.StaleConfirmation ->
                blockedExecution("Vehicle, provider, or connection changed after confirmation.")
            is ServiceFunctionExecutionOutcome.Blocked -> {
                // For failed preconditions the preflight is run again to show the specific guard
                // messages, falling back to the generic text when it now passes.
                val reason = if (neutralResult.reason == ServiceFunctionExecutionBlock.PRECONDITIONS_FAILED) {
                    preflightFailure(functions, context) ?: userMessage(neutralResult.reason)
                } else {
                    userMessage(neutralResult.reason)
                }
                blockedExecution(reason)
            }
            is ServiceFunctionExecutionOutcome.NotSent ->
                result ?: ServiceFunctionExecutionResult.Failed(neutralResult.reason)
            is ServiceFunctionExecutionOutcome.OutcomeUnknown ->
                result as? ServiceFunctionExecutionResult.Failed
                    ?: ServiceFunctionExecutionResult.Failed(neutralResult.detail)
        }
    }

    // Also called only for its logging side effect, as in manualReadDenial and
    // prepareExecutionRequest, where the returned value is dropped.
    private fun blockedExecution(reason: String): ServiceFunctionExecutionResult.Blocked {
        appendLog("FAILED: $reason")
        return ServiceFunctionExecutionResult.Blocked(reason)
    }

    // Used as an expression, so the when must cover every block value; a new value fails to
    // compile until a message is added here.
    internal fun userMessage(reason: ServiceFunctionExecutionBlock): String = when (reason) {
        ServiceFunctionExecutionBlock.COMMERCIAL_ACCESS_REQUIRED ->
            "ZenvoLor Plus access is required to start a service function."
        ServiceFunctionExecutionBlock.EXPERT_MODE_REQUIRED ->
            "Expert Mode is required for this function. Enable it in Settings."
        ServiceFunctionExecutionBlock.UNAUTHORIZED ->
            "This service function was not authorized."
        ServiceFunctionExecutionBlock.PRECONDITIONS_FAILED ->
            "Safety preconditions changed after confirmation. Review the live vehicle state and confirm again."
        ServiceFunctionExecutionBlock.COVERAGE_UNAVAILABLE ->
            "This function is blocked until vehicle-specific coverage is verified."
        ServiceFunctionExecutionBlock.NO_CONFIRMATION ->
            "Confirm this service function before execution."
        ServiceFunctionExecutionBlock.VERIFICATION_REQUIRED ->
            "Verify the previous service-function outcome after reconnect before sending another command."
    }

    // The first function becomes the primary action and the rest become additionalFunctions: a
    // list [A, B, C] gives A plus [B, C]. An empty list gives null.
    private fun toExecutionAction(
        functions: List<ServiceFunction>,
        context: ServiceFunctionExecutionContext,
    ): ServiceFunctionAction? {
        val function = functions.firstOrNull() ?: return null
        return ServiceFunctionAction(
        function = function,
            additionalFunctions = functions.drop(1),
            resolvedIdentity = context.authority.resolvedIdentity,
            providerId = context.authority.providerId,
            connectionGeneration = context.authority.connectionGeneration,
            vehicleProfile = context.vehicleProfile,
            adapterProfile = context.adapterProfile,
            liveState = context.liveState,
        )
    }

    /** Records a failed service-function attempt when no live session is available. */
    fun reportExecutionUnavailable(functions: List<ServiceFunction>, reason: String) {
        // One operation id covers the whole report. Each function adds two log lines and one
        // NO_LIVE_SESSION evidence event, so two functions give four lines and two events. An
        // empty list still clears the log and begins an operation but records nothing.
        _executionLog.value = emptyList()
        _pendingUserAction.value = null
        val operationId = beginOperation("service-function")
        functions.forEach { fn ->
            appendLog(fn.name)
            appendLog("FAILED: $reason")
            evidenceRecorder.record(DiagnosticEvidenceEvent(
                callIdCounter.incrementAndGet().toString(),
                DiagnosticEvidencePhase.SERVICE_FUNCTION,
                fn.name,
                DiagnosticEvidenceOutcome.NO_LIVE_SESSION,
                System.currentTimeMillis(),
                connectionSessionId(),
                driveSessionId(),
                operationId,
                userMessage = reason,
            ))
        }
    }

    // Returns the first reason found, or null when every function passes.
    private fun preflightFailure(
        functions: List<ServiceFunction>,
        context: ServiceFunctionExecutionContext,
    ): String? {
        // Blocked or coverage-blocked functions are checked across the whole list before any guard
        // call, so such a function is reported even when an earlier function would fail the guard.
        functions.firstOrNull {
            it.parsedRiskLevel == RiskLevel.BLOCKED || it.isCoverageBlocked
        }?.let { return it.blockedReason ?: "This function is blocked until vehicle-specific coverage is verified." }
        // A new guard per call; the first function the guard rejects returns all its failure
        // messages joined with "; ".
        val guard = OperationGuard()
        functions.forEach { function ->
            val result = guard.validate(
                function = function,
                vehicle = context.vehicleProfile,
                adapter = context.adapterProfile,
                liveState = context.liveState,
            )
            when (result) {
                OperationValidationResult.Approved -> Unit
                is OperationValidationResult.Blocked ->
                    return result.failures.joinToString("; ") { it.userMessage }
            }
        }
        return null
    }

    private suspend fun executeFunctionsInternal(
        request: ExecutionRequest,
        session: DiagnosticSession?,
        progress: DispatchProgress,
    ): ServiceFunctionExecutionResult {
        // Cleared again here, so a mutating run, which the coordinator starts, also begins with an
        // empty log.
        _executionLog.value = emptyList()
        _pendingUserAction.value = null
        val runner = ServiceFunctionStepRunner(session)

        // Functions run in order, and the first denial, step failure or exception ends the batch
        // without running the rest.
        request.functions.forEach { fn ->
            val denial = commercialPolicy.denial(listOf(fn), request.admission)
            // A per-function denial check with the request's admission runs before the function's
            // name is logged.
            if (denial != null) return blockedExecution(userMessage(denial))
            appendLog(fn.name)
            // These refs are shared by the continuation, the step and the catch below, which is
            // how a denial or failure raised deep inside the step reaches this loop.
            val commercialDenial = Ref.ObjectRef<ServiceFunctionExecutionBlock?>()
            val stepFailure = Ref.ObjectRef<String?>()
            val dispatchStarted = Ref.BooleanRef()
            // The continuation checks the denial only until the first dispatch of this function
            // succeeds. It then marks the batch as physically started, and that mark stays set for
            // the rest of the batch.
            val runtimeContinuation = DiagnosticDispatchContinuation {
                if (dispatchStarted.element) return@DiagnosticDispatchContinuation
                commercialDenial.element = commercialPolicy.denial(listOf(fn), request.admission)
                commercialDenial.element?.let { throw DiagnosticDispatchDeniedException(userMessage(it)) }
                dispatchStarted.element = true
                progress.physicalStarted = true
            }
            try {
                // Running the step inside the continuation's context lets the dispatch code reach
                // the continuation's checks.
                withContext(runtimeContinuation) {
                    executeFunctionsStep(runner, fn, commercialDenial, stepFailure, dispatchStarted, request, session, runtimeContinuation)
                }
                // A denial the step absorbed instead of rethrowing still ends the batch as
                // Blocked.
                commercialDenial.element?.let {
                    return ServiceFunctionExecutionResult.Blocked(userMessage(it))
                }
                // A step failure ends the batch as Failed with the step's message.
                stepFailure.element?.let { return ServiceFunctionExecutionResult.Failed(it) }
            } catch (e: CancellationException) {
                throw e // never swallow structured cancellation
            } catch (e: Exception) {
                // An exception raised after a denial is reported as that denial, not as a generic
                // failure.
                commercialDenial.element?.let {
                    return blockedExecution(userMessage(it))
                }
                _pendingUserAction.value = null
                // Falls back to the exception's class name, then to a fixed text, when the
                // exception has no message.
                val message = e.message ?: e::class.simpleName ?: "unexpected error"
                appendLog("FAILED: $message")
                return ServiceFunctionExecutionResult.Failed(message)
            }
        }
        // Reached only when every function passed its denial check and its step.
        return ServiceFunctionExecutionResult.Success
    }

    internal fun appendLog(line: String) {
        // Builds a new list each time, so the StateFlow sees a value that is not equal to the
        // previous one and emits it.
        _executionLog.value = _executionLog.value + line
    }

    // Mutable flag shared across all functions of one batch, read by the dispatch mapping in
    // executeMutatingFunctions.
    private class DispatchProgress {
        var physicalStarted = false
    }

    // Pairs the functions with the admission taken when the request was created. Lookups match
    // only on functions, so a request built with a different admission still matches.
    internal data class ExecutionRequest(
        val functions: List<ServiceFunction>,
        val admission: CommercialAdmission?,
    )

    companion object {
        /**
         * Held in the companion, so all instances share one counter; the first event id is "1".
         */
        val callIdCounter = AtomicLong(0)

        /**
         * A complete load with zero applicable functions reports NoFunctionsApplicable. Partial
         * and failed loads keep their issues whatever the count.
         */
        internal fun catalogLoadState(
            result: PackagedDataLoadResult<*>,
            applicableFunctionCount: Int,
        ): ServiceFunctionCatalogLoadState = when (result) {
            is PackagedDataLoadResult.Complete ->
                if (applicableFunctionCount == 0) ServiceFunctionCatalogLoadState.NoFunctionsApplicable
                else ServiceFunctionCatalogLoadState.Available
            is PackagedDataLoadResult.Partial ->
                ServiceFunctionCatalogLoadState.Partial(result.issues)
            is PackagedDataLoadResult.Failed ->
                ServiceFunctionCatalogLoadState.Unavailable(result.issues)
        }
    }
}
