/*
 * Keeps the dispatch record for one physical transport generation. It tracks which work items were
 * admitted to the bound transport, how each claim moved through its lifecycle and how each one
 * ended. All state lives in one LedgerData value that every mutator replaces through a
 * compareAndSet retry loop, so concurrent callers never overwrite each other's updates. The
 * expected call order is bind, prepareBound, claimFirstFrame, enterTransportCallback, then
 * completeFirstFrame or failFirstFrame, and finally terminalize. A protocol breach records failure
 * evidence, fences the ledger and freezes it into an immutable snapshot. cancel and close also
 * freeze it, and from then on the state-changing methods refuse, return quietly or hand back that
 * snapshot.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/** Ledger for one physical transport generation. */
class PhysicalDispatchAdmissionLedger(val physicalGeneration: Long) {

    /**
     * Zero or a negative generation throws IllegalArgumentException at construction, so every
     * admission key and failure record carries a positive generation.
     */
    init {
        require(physicalGeneration > 0) { "A physical dispatch ledger requires a positive generation." }
    }

    /**
     * Sole source of truth. Each method reads data.value once per loop pass, builds a whole new
     * LedgerData and publishes it with compareAndSet; a lost race re-reads and retries. A non-null
     * frozenSnapshot marks the ledger as sealed, and every path that sets it also leaves the state
     * other than OPEN.
     */
    private val data = MutableStateFlow(
        LedgerData(
            state = DispatchLedgerState.OPEN,
            binding = null,
            claims = emptyMap(),
            dispatchEvidence = emptyList(),
            terminalEvidence = emptyList(),
            nonDispatchEvidence = emptyList(),
            failures = emptyList(),
            cancellationEvidence = emptyList(),
            frozenSnapshot = null,
        ),
    )

    /**
     * Accepts exactly one binding. The first call on an open, unbound ledger stores the transport
     * and authorization and returns a Bound handle tied to them. A second bind while still open is
     * a breach that fences and freezes the ledger. Any call after that only returns Rejected, with
     * nothing recorded.
     */
    fun bind(
        transport: DiagnosticTransport,
        generationAuthorization: PhysicalWriteAuthorization,
    ): PhysicalDispatchBindingResult {
        while (true) {
            val current = data.value
            if (current.state != DispatchLedgerState.OPEN) {
                return PhysicalDispatchBindingResult.Rejected(
                    ModuleDispatchFailure.PhysicalTransportAlreadyBound(physicalGeneration),
                )
            }
            // Rebinding an already bound open ledger is recorded as PhysicalTransportAlreadyBound
            // with no dispatch id.
            if (current.binding != null) {
                val failure = ModuleDispatchFailure.PhysicalTransportAlreadyBound(physicalGeneration)
                val evidence = failureEvidence(failure, dispatchId = null)
                val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
                if (data.compareAndSet(current, updated)) {
                    return PhysicalDispatchBindingResult.Rejected(failure)
                }
                // The compareAndSet lost to another writer; re-read and decide again, since the
                // ledger may have closed meanwhile.
                continue
            }

            // copyWith swaps in only the binding, so earlier non-dispatch evidence recorded before
            // binding is kept.
            val updated = copyWith(current, BoundTransport(transport, generationAuthorization))
            if (data.compareAndSet(current, updated)) {
                return PhysicalDispatchBindingResult.Bound(
                    BoundPhysicalDispatchRequests(
                        ledger = this,
                        transport = transport,
                        generationAuthorization = generationAuthorization,
                    ),
                )
            }
        }
    }

    /**
     * Builds a request without changing ledger state; the claim itself happens later in
     * claimFirstFrame. The admission key combines this generation, the validated address and the
     * operation id. An invalid address fences the ledger even before the open and binding checks
     * run.
     */
    internal fun prepareBound(
        providerId: DiagnosticProviderId,
        ownedWork: OwnershipWorkItem,
        transport: DiagnosticTransport,
        generationAuthorization: PhysicalWriteAuthorization,
    ): PhysicalDispatchClaimResult {
        val validated = validate(ownedWork.address)
        val value = when (validated) {
            is ModuleAddressValidationResult.Invalid -> {
                val failure = ModuleDispatchFailure.InvalidPhysicalAddress(
                    operationId = ownedWork.operationId,
                    reason = validated.reason,
                )
                // recordAndFence does nothing if the ledger is already frozen, so a late invalid
                // address cannot add failures to a sealed record.
                recordAndFence(failure, dispatchId = null)
                return PhysicalDispatchClaimResult.Rejected(failure)
            }
            is ModuleAddressValidationResult.Valid -> validated.value
        }
        val key = PhysicalDispatchAdmissionKey(
            physicalGeneration = physicalGeneration,
            address = value,
            operationId = ownedWork.operationId,
        )
        // A single read is enough here because this method only inspects state and never writes
        // it.
        val current = data.value
        if (current.state != DispatchLedgerState.OPEN) {
            return PhysicalDispatchClaimResult.Rejected(ModuleDispatchFailure.LedgerClosed(key))
        }
        // Identity comparison, not equality: the caller must pass the very instances given to
        // bind. With no binding, null !== transport is true, so an unbound ledger also yields
        // NoBoundPhysicalTransport.
        if (current.binding?.transport !== transport ||
            current.binding?.generationAuthorization !== generationAuthorization
        ) {
            return PhysicalDispatchClaimResult.Rejected(
                ModuleDispatchFailure.NoBoundPhysicalTransport(ownedWork.operationId),
            )
        }
        return PhysicalDispatchClaimResult.Prepared(
            PhysicalDispatchRequest(
                ledger = this,
                key = key,
                providerId = providerId.value,
                ownedWork = ownedWork,
                transport = transport,
                generationAuthorization = generationAuthorization,
            ),
        )
    }

    /**
     * Always returns Rejected and always attempts to fence. An invalid address is reported as
     * InvalidPhysicalAddress; otherwise the failure is MissingOwnedWork naming the admission key
     * and provider.
     */
    internal fun rejectMissingOwnedWork(
        providerId: DiagnosticProviderId,
        ownedWork: OwnershipWorkItem,
    ): PhysicalDispatchClaimResult {
        val value = when (val validated = validate(ownedWork.address)) {
            is ModuleAddressValidationResult.Invalid -> {
                val failure = ModuleDispatchFailure.InvalidPhysicalAddress(
                    operationId = ownedWork.operationId,
                    reason = validated.reason,
                )
                recordAndFence(failure, dispatchId = null)
                return PhysicalDispatchClaimResult.Rejected(failure)
            }
            is ModuleAddressValidationResult.Valid -> validated.value
        }
        val key = PhysicalDispatchAdmissionKey(
            physicalGeneration = physicalGeneration,
            address = value,
            operationId = ownedWork.operationId,
        )
        val failure = ModuleDispatchFailure.MissingOwnedWork(key, providerId)
        recordAndFence(failure, dispatchId = null)
        return PhysicalDispatchClaimResult.Rejected(failure)
    }

    /**
     * Appends evidence that a work item was deliberately not dispatched, and returns true only
     * when that evidence was actually stored. No binding is required. An invalid address fences
     * the ledger and returns false.
     */
    internal fun recordNonDispatch(
        providerId: DiagnosticProviderId,
        ownedWork: OwnershipWorkItem,
        reason: NonDispatchReason,
    ): Boolean {
        val value = when (val validated = validate(ownedWork.address)) {
            is ModuleAddressValidationResult.Invalid -> {
                recordAndFence(
                    ModuleDispatchFailure.InvalidPhysicalAddress(
                        operationId = ownedWork.operationId,
                        reason = validated.reason,
                    ),
                    dispatchId = null,
                )
                return false
            }
            is ModuleAddressValidationResult.Valid -> validated.value
        }
        val evidence = NonDispatchDecisionEvidence(
            physicalGeneration = physicalGeneration,
            address = value,
            operationId = ownedWork.operationId,
            providerId = providerId,
            reason = reason,
        )
        while (true) {
            val current = data.value
            // A closed, fenced or frozen ledger records nothing and reports false, so the caller
            // learns the decision was not kept.
            if (current.state != DispatchLedgerState.OPEN || current.frozenSnapshot != null) {
                return false
            }
            val updated = LedgerData(
                state = current.state,
                binding = current.binding,
                claims = current.claims,
                dispatchEvidence = current.dispatchEvidence,
                terminalEvidence = current.terminalEvidence,
                nonDispatchEvidence = current.nonDispatchEvidence + evidence,
                failures = current.failures,
                cancellationEvidence = current.cancellationEvidence,
                frozenSnapshot = null,
            )
            if (data.compareAndSet(current, updated)) {
                return true
            }
        }
    }

    /**
     * Handles a request whose expected generation differs from this ledger's. A live claim owned
     * by this exact request is recorded as StaleGeneration against its dispatch id, and the ledger
     * is fenced. Without such a claim, GenerationMismatch is returned and nothing is recorded.
     */
    internal fun rejectStaleGeneration(
        request: PhysicalDispatchRequest,
        expected: Long,
    ): PhysicalDispatchClaimResult {
        while (true) {
            val current = data.value
            if (current.state != DispatchLedgerState.OPEN) {
                return PhysicalDispatchClaimResult.Rejected(
                    ModuleDispatchFailure.LedgerClosed(request.key),
                )
            }
            // Throws NoBoundPhysicalTransport when the request was not prepared against the
            // current binding.
            requireBoundRequest(current, request)
            val claim = current.claims[request.key]?.takeIf { it.request === request }
                ?: return PhysicalDispatchClaimResult.Rejected(
                    ModuleDispatchFailure.GenerationMismatch(
                        expected = expected,
                        observed = physicalGeneration,
                    ),
                )
            val failure = ModuleDispatchFailure.StaleGeneration(
                expected = expected,
                observed = physicalGeneration,
                dispatchId = claim.evidence.dispatchId,
            )
            // Passing the claim's own dispatch id satisfies the guard in failureEvidence, which
            // demands that a StaleGeneration failure links that exact dispatch.
            val evidence = failureEvidence(failure, claim.evidence.dispatchId)
            val updated = freeze(
                withFailure(
                    current = current,
                    targetState = DispatchLedgerState.FENCED,
                    evidence = evidence,
                ),
            )
            if (data.compareAndSet(current, updated)) {
                return PhysicalDispatchClaimResult.Rejected(failure)
            }
        }
    }

    /**
     * Claims an admission key once. A second claim on the same key, even by the same request
     * object, counts as duplicate physical work. For example, claimCount rises from 1 to 2 and
     * DuplicatePhysicalWork is recorded; the ledger is then fenced and frozen, and the call
     * throws.
     */
    internal fun claimFirstFrame(request: PhysicalDispatchRequest): PhysicalDispatchEvidence {
        while (true) {
            val current = data.value
            if (current.state != DispatchLedgerState.OPEN) {
                throw PhysicalDispatchRejectedException(
                    ModuleDispatchFailure.LedgerClosed(request.key),
                )
            }
            requireBoundRequest(current, request)
            val existing = current.claims[request.key]
            if (existing != null) {
                val failure = ModuleDispatchFailure.DuplicatePhysicalWork(
                    key = request.key,
                    claimCount = existing.claimCount + 1,
                )
                val evidence = failureEvidence(failure, existing.evidence.dispatchId)
                val updated = freeze(
                    LedgerData(
                        state = DispatchLedgerState.FENCED,
                        binding = current.binding,
                        claims = current.claims + (
                            request.key to ClaimRecord(
                                request = existing.request,
                                evidence = existing.evidence,
                                claimCount = existing.claimCount + 1,
                                transportEntered = existing.transportEntered,
                                lifecycle = existing.lifecycle,
                                terminalEvidence = existing.terminalEvidence,
                            )
                            ),
                        dispatchEvidence = current.dispatchEvidence,
                        terminalEvidence = current.terminalEvidence,
                        nonDispatchEvidence = current.nonDispatchEvidence,
                        failures = current.failures + evidence,
                        cancellationEvidence = current.cancellationEvidence,
                        frozenSnapshot = null,
                    ),
                )
                if (data.compareAndSet(current, updated)) {
                    // The throw comes only after the failure is published, so the recorded
                    // evidence already exists when the caller sees the exception.
                    throw PhysicalDispatchRejectedException(failure)
                }
                continue
            }

            // The dispatch id from newEvidenceId is what later cancellation, terminal and failure
            // evidence link back to.
            val evidence = LedgerPhysicalDispatchEvidence(
                admissionKey = request.key,
                dispatchId = newEvidenceId("dispatch"),
                providerId = request.providerId,
            )
            // A new claim starts before any transport entry, with transportEntered false. That
            // flag later decides how cancel classifies the claim.
            val claim = ClaimRecord(
                request = request,
                evidence = evidence,
                claimCount = 1,
                transportEntered = false,
                lifecycle = ClaimLifecycle.AWAITING_TRANSPORT_ENTRY,
                terminalEvidence = null,
            )
            // Dispatch evidence is appended to the ledger-wide list as well as stored in the
            // claim, so the snapshot lists dispatches in claim order.
            val updated = LedgerData(
                state = current.state,
                binding = current.binding,
                claims = current.claims + (request.key to claim),
                dispatchEvidence = current.dispatchEvidence + evidence,
                terminalEvidence = current.terminalEvidence,
                nonDispatchEvidence = current.nonDispatchEvidence,
                failures = current.failures,
                cancellationEvidence = current.cancellationEvidence,
                frozenSnapshot = null,
            )
            if (data.compareAndSet(current, updated)) {
                return evidence
            }
        }
    }

    /**
     * Read-only check used before later writes. It throws LedgerClosed, NoBoundPhysicalTransport
     * or TerminalizeBeforeClaim for those cases. DispatchAlreadyTerminalized covers every other
     * mismatch: a different request on the key, a lifecycle other than ACTIVE, or terminal
     * evidence already present.
     */
    internal fun requireActiveClaim(
        request: PhysicalDispatchRequest,
    ): PhysicalDispatchEvidence {
        val current = data.value
        if (current.state != DispatchLedgerState.OPEN) {
            throw PhysicalDispatchRejectedException(ModuleDispatchFailure.LedgerClosed(request.key))
        }
        requireBoundRequest(current, request)
        val claim = current.claims[request.key]
            ?: throw PhysicalDispatchRejectedException(
                ModuleDispatchFailure.TerminalizeBeforeClaim(request.key),
            )
        if (claim.request !== request ||
            claim.lifecycle != ClaimLifecycle.ACTIVE ||
            claim.terminalEvidence != null
        ) {
            throw PhysicalDispatchRejectedException(
                ModuleDispatchFailure.DispatchAlreadyTerminalized(claim.evidence.dispatchId),
            )
        }
        return claim.evidence
    }

    /**
     * The check runs at every authorizePhysicalWrite call, not when the wrapper is created. A
     * write is therefore allowed only while the claim is FIRST_FRAME_IN_FLIGHT, and the generation
     * authorization is consulted only after that check passes.
     */
    internal fun firstFrameInFlightAuthorization(
        request: PhysicalDispatchRequest,
        generationAuthorization: PhysicalWriteAuthorization,
    ): PhysicalWriteAuthorization =
        PhysicalWriteAuthorization {
            requireFirstFrameInFlight(request)
            generationAuthorization.authorizePhysicalWrite()
        }

    /**
     * Same wrapping as above, but each write requires the claim to be ACTIVE, that is, after
     * completeFirstFrame has run.
     */
    internal fun activeRequestAuthorization(
        request: PhysicalDispatchRequest,
        generationAuthorization: PhysicalWriteAuthorization,
    ): PhysicalWriteAuthorization =
        PhysicalWriteAuthorization {
            requireActiveClaim(request)
            generationAuthorization.authorizePhysicalWrite()
        }

    /**
     * Moves a claim from AWAITING_TRANSPORT_ENTRY to FIRST_FRAME_IN_FLIGHT and sets
     * transportEntered. It throws for any other lifecycle, so a second entry on the same claim is
     * rejected rather than repeated.
     */
    internal fun enterTransportCallback(request: PhysicalDispatchRequest) {
        while (true) {
            val current = data.value
            if (current.state != DispatchLedgerState.OPEN) {
                throw PhysicalDispatchRejectedException(ModuleDispatchFailure.LedgerClosed(request.key))
            }
            requireBoundRequest(current, request)
            val claim = current.claims[request.key]
                ?: throw PhysicalDispatchRejectedException(
                    ModuleDispatchFailure.TerminalizeBeforeClaim(request.key),
                )
            if (claim.request !== request ||
                claim.lifecycle != ClaimLifecycle.AWAITING_TRANSPORT_ENTRY ||
                claim.terminalEvidence != null
            ) {
                throw PhysicalDispatchRejectedException(
                    ModuleDispatchFailure.DispatchAlreadyTerminalized(claim.evidence.dispatchId),
                )
            }
            val updated = LedgerData(
                state = current.state,
                binding = current.binding,
                claims = current.claims + (
                    request.key to ClaimRecord(
                        request = claim.request,
                        evidence = claim.evidence,
                        claimCount = claim.claimCount,
                        transportEntered = true,
                        lifecycle = ClaimLifecycle.FIRST_FRAME_IN_FLIGHT,
                        terminalEvidence = null,
                    )
                    ),
                dispatchEvidence = current.dispatchEvidence,
                terminalEvidence = current.terminalEvidence,
                nonDispatchEvidence = current.nonDispatchEvidence,
                failures = current.failures,
                cancellationEvidence = current.cancellationEvidence,
                frozenSnapshot = null,
            )
            if (data.compareAndSet(current, updated)) {
                return
            }
        }
    }

    /**
     * Promotes an in-flight first frame to ACTIVE without fencing. It is a silent no-op when the
     * claim is in any other lifecycle or the ledger is sealed.
     */
    internal fun completeFirstFrame(request: PhysicalDispatchRequest) {
        updateFirstFrameLifecycle(
            request = request,
            expected = ClaimLifecycle.FIRST_FRAME_IN_FLIGHT,
            target = ClaimLifecycle.ACTIVE,
            fence = false,
        )
    }

    /**
     * A null expected value accepts either AWAITING_TRANSPORT_ENTRY or FIRST_FRAME_IN_FLIGHT. The
     * claim becomes FIRST_FRAME_FAILED and the ledger is fenced and frozen, but no failure
     * evidence entry is added.
     */
    internal fun failFirstFrame(request: PhysicalDispatchRequest) {
        updateFirstFrameLifecycle(
            request = request,
            expected = null,
            target = ClaimLifecycle.FIRST_FRAME_FAILED,
            fence = true,
        )
    }

    /**
     * Backs firstFrameInFlightAuthorization and throws the same failures as requireActiveClaim,
     * but requires the FIRST_FRAME_IN_FLIGHT lifecycle instead.
     */
    private fun requireFirstFrameInFlight(
        request: PhysicalDispatchRequest,
    ): PhysicalDispatchEvidence {
        val current = data.value
        if (current.state != DispatchLedgerState.OPEN) {
            throw PhysicalDispatchRejectedException(ModuleDispatchFailure.LedgerClosed(request.key))
        }
        requireBoundRequest(current, request)
        val claim = current.claims[request.key]
            ?: throw PhysicalDispatchRejectedException(
                ModuleDispatchFailure.TerminalizeBeforeClaim(request.key),
            )
        if (claim.request !== request ||
            claim.lifecycle != ClaimLifecycle.FIRST_FRAME_IN_FLIGHT
        ) {
            throw PhysicalDispatchRejectedException(
                ModuleDispatchFailure.DispatchAlreadyTerminalized(claim.evidence.dispatchId),
            )
        }
        return claim.evidence
    }

    /**
     * Unlike the throwing checks, this returns silently when the ledger is sealed or not open, or
     * when the claim is missing, owned by another request or in an unexpected lifecycle. A request
     * from a different binding still throws through requireBoundRequest.
     */
    private fun updateFirstFrameLifecycle(
        request: PhysicalDispatchRequest,
        expected: ClaimLifecycle?,
        target: ClaimLifecycle,
        fence: Boolean,
    ) {
        while (true) {
            val current = data.value
            if (current.frozenSnapshot != null || current.state != DispatchLedgerState.OPEN) return
            requireBoundRequest(current, request)
            val claim = current.claims[request.key]
            // When expected is non-null, let yields a Boolean and the elvis branch is skipped.
            // Only a null expected falls through to the two-state check.
            if (claim == null || claim.request !== request ||
                expected?.let { claim.lifecycle != it } ?: (
                    claim.lifecycle != ClaimLifecycle.AWAITING_TRANSPORT_ENTRY &&
                    claim.lifecycle != ClaimLifecycle.FIRST_FRAME_IN_FLIGHT
                )
            ) {
                return
            }
            val updatedClaim = ClaimRecord(
                request = claim.request,
                evidence = claim.evidence,
                claimCount = claim.claimCount,
                transportEntered = claim.transportEntered,
                lifecycle = target,
                terminalEvidence = claim.terminalEvidence,
            )
            val updated = LedgerData(
                state = if (fence) DispatchLedgerState.FENCED else current.state,
                binding = current.binding,
                claims = current.claims + (request.key to updatedClaim),
                dispatchEvidence = current.dispatchEvidence,
                terminalEvidence = current.terminalEvidence,
                nonDispatchEvidence = current.nonDispatchEvidence,
                failures = current.failures,
                cancellationEvidence = current.cancellationEvidence,
                frozenSnapshot = null,
            )
            // Only the fencing path freezes. The promotion to ACTIVE leaves the ledger open for
            // further writes and terminalize.
            val frozen = if (fence) freeze(updated) else updated
            if (data.compareAndSet(current, frozen)) {
                return
            }
        }
    }

    /**
     * Checks run in a fixed order. First a frozen ledger, then a ledger that is not open, then a
     * missing or foreign claim, then an already terminalized claim, then a lifecycle other than
     * ACTIVE, and finally validateTerminal. Every rejection fences and freezes the ledger. A valid
     * result marks the claim TERMINALIZED and leaves the ledger open for other claims.
     */
    internal fun terminalize(
        request: PhysicalDispatchRequest,
        execution: ModuleOperationExecution,
        semantic: ModuleSemanticOutcome,
        payload: ModuleTerminalPayload,
    ): PhysicalTerminalizeResult {
        while (true) {
            val current = data.value
            // A sealed ledger returns its existing snapshot unchanged, so repeated calls after
            // sealing are side-effect free.
            current.frozenSnapshot?.let {
                return PhysicalTerminalizeResult.LedgerAlreadyTerminal(current.state, it)
            }
            // A ledger that is not open but has no snapshot yet is frozen here, so this result
            // always carries a snapshot.
            if (current.state != DispatchLedgerState.OPEN) {
                val frozen = freeze(current)
                if (data.compareAndSet(current, frozen)) {
                    return PhysicalTerminalizeResult.LedgerAlreadyTerminal(
                        state = frozen.state,
                        unchangedSnapshot = requireNotNull(frozen.frozenSnapshot),
                    )
                }
                continue
            }

            requireBoundRequest(current, request)
            val claim = current.claims[request.key]
                ?.takeIf { it.request === request }
            if (claim == null) {
                val failure = ModuleDispatchFailure.TerminalizeBeforeClaim(request.key)
                val evidence = failureEvidence(failure, dispatchId = null)
                val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
                if (data.compareAndSet(current, updated)) {
                    return PhysicalTerminalizeResult.Rejected(evidence)
                }
                continue
            }
            // Terminalizing the same claim twice is a breach, recorded against the claim's
            // dispatch id.
            if (claim.terminalEvidence != null) {
                val failure = ModuleDispatchFailure.DispatchAlreadyTerminalized(claim.evidence.dispatchId)
                val evidence = failureEvidence(failure, claim.evidence.dispatchId)
                val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
                if (data.compareAndSet(current, updated)) {
                    return PhysicalTerminalizeResult.Rejected(evidence)
                }
                continue
            }
            // A claim still awaiting entry, in flight or failed has not finished its first frame.
            // It is reported as TerminalizeBeforeClaim with no dispatch id.
            if (claim.lifecycle != ClaimLifecycle.ACTIVE) {
                val failure = ModuleDispatchFailure.TerminalizeBeforeClaim(request.key)
                val evidence = failureEvidence(failure, dispatchId = null)
                val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
                if (data.compareAndSet(current, updated)) return PhysicalTerminalizeResult.Rejected(evidence)
                continue
            }

            // Neither branch below has a continue. A lost compareAndSet simply falls back to the
            // loop, which re-reads the state and redoes every check.
            when (val validation = validateTerminal(execution, semantic, payload)) {
                is TerminalValidation.Invalid -> {
                    // The failure cites the evidence id of the payload the caller supplied, since
                    // no validated payload exists.
                    val failure = ModuleDispatchFailure.InvalidTerminalCombination(
                        terminalEvidenceId = payload.evidenceId,
                        reason = validation.reason,
                    )
                    val evidence = failureEvidence(failure, claim.evidence.dispatchId)
                    val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
                    if (data.compareAndSet(current, updated)) {
                        return PhysicalTerminalizeResult.Rejected(evidence)
                    }
                }
                is TerminalValidation.Valid -> {
                    // The terminal record uses validation.payload rather than the raw argument,
                    // together with the claim's dispatch id, key and provider.
                    val terminal = LedgerPhysicalTerminalEvidence(
                        evidenceId = validation.payload.evidenceId,
                        dispatchId = claim.evidence.dispatchId,
                        admissionKey = claim.evidence.admissionKey,
                        providerId = claim.evidence.providerId,
                        execution = execution,
                        semanticOutcome = semantic,
                        payload = validation.payload,
                    )
                    val updated = LedgerData(
                        state = current.state,
                        binding = current.binding,
                        claims = current.claims + (
                            request.key to ClaimRecord(
                                request = request,
                                evidence = claim.evidence,
                                claimCount = claim.claimCount,
                                transportEntered = claim.transportEntered,
                                lifecycle = ClaimLifecycle.TERMINALIZED,
                                terminalEvidence = terminal,
                            )
                            ),
                        dispatchEvidence = current.dispatchEvidence,
                        terminalEvidence = current.terminalEvidence + terminal,
                        nonDispatchEvidence = current.nonDispatchEvidence,
                        failures = current.failures,
                        cancellationEvidence = current.cancellationEvidence,
                        frozenSnapshot = null,
                    )
                    if (data.compareAndSet(current, updated)) {
                        return PhysicalTerminalizeResult.Recorded(terminal)
                    }
                }
            }
        }
    }

    /**
     * Idempotent: the first cancel or close freezes the ledger, and every later call of either
     * returns that same snapshot. For example, close after cancel still reports CANCELLED.
     */
    fun cancel(): DispatchLedgerSnapshot = transitionTo(DispatchLedgerState.CANCELLED)

    fun close(): DispatchLedgerSnapshot = transitionTo(DispatchLedgerState.CLOSED)

    private fun transitionTo(target: DispatchLedgerState): DispatchLedgerSnapshot {
        while (true) {
            val current = data.value
            current.frozenSnapshot?.let { return it }

            // Cancellation evidence is produced only when an open ledger is cancelled. For
            // example, two unterminalized claims, one that entered transport and one that did not,
            // yield one CANCELLED_DISPATCH_AMBIGUOUS entry and one CANCELLED_BEFORE_SEND entry.
            // Terminalized claims yield none.
            val cancellation = if (target == DispatchLedgerState.CANCELLED &&
                current.state == DispatchLedgerState.OPEN
            ) {
                current.cancellationEvidence + current.claims.values
                    .filter { it.terminalEvidence == null }
                    .map { claim ->
                        LedgerPhysicalCancellationEvidence(
                            admissionKey = claim.evidence.admissionKey,
                            dispatchId = claim.evidence.dispatchId,
                            providerId = DiagnosticProviderId(claim.evidence.providerId),
                            execution = if (claim.transportEntered) {
                                ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS
                            } else {
                                ModuleOperationExecution.CANCELLED_BEFORE_SEND
                            },
                        )
                    }
            } else {
                current.cancellationEvidence
            }
            val updated = freeze(
                LedgerData(
                    state = if (current.state == DispatchLedgerState.OPEN) target else current.state,
                    binding = current.binding,
                    claims = current.claims,
                    dispatchEvidence = current.dispatchEvidence,
                    terminalEvidence = current.terminalEvidence,
                    nonDispatchEvidence = current.nonDispatchEvidence,
                    failures = current.failures,
                    cancellationEvidence = cancellation,
                    frozenSnapshot = null,
                ),
            )
            if (data.compareAndSet(current, updated)) {
                return requireNotNull(updated.frozenSnapshot)
            }
        }
    }

    /**
     * Appends the failure, moves the ledger to FENCED and freezes it in one published step. It
     * returns without recording anything if a snapshot already exists.
     */
    private fun recordAndFence(
        failure: ModuleDispatchFailure.LedgerRecordable,
        dispatchId: String?,
    ) {
        while (true) {
            val current = data.value
            if (current.frozenSnapshot != null) return
            val evidence = failureEvidence(failure, dispatchId)
            val updated = freeze(withFailure(current, DispatchLedgerState.FENCED, evidence))
            if (data.compareAndSet(current, updated)) return
        }
    }

    /**
     * Delegates the match to request.belongsTo with this ledger and the bound transport and
     * authorization. A missing binding or a mismatch throws NoBoundPhysicalTransport for the
     * request's operation.
     */
    private fun requireBoundRequest(
        current: LedgerData,
        request: PhysicalDispatchRequest,
    ) {
        val binding = current.binding
        if (binding == null ||
            !request.belongsTo(this, binding.transport, binding.generationAuthorization)
        ) {
            throw PhysicalDispatchRejectedException(
                ModuleDispatchFailure.NoBoundPhysicalTransport(request.key.operationId),
            )
        }
    }

    /**
     * Only StaleGeneration is tied to a specific dispatch id; a mismatch throws
     * IllegalArgumentException. Every other failure accepts any dispatch id, including null.
     */
    private fun failureEvidence(
        failure: ModuleDispatchFailure.LedgerRecordable,
        dispatchId: String?,
    ): PhysicalDispatchFailureEvidence {
        require(
            failure !is ModuleDispatchFailure.StaleGeneration ||
                dispatchId == failure.dispatchId,
        ) { "Stale-generation failure evidence must link its exact ledger dispatch." }
        return LedgerPhysicalDispatchFailureEvidence(
            evidenceId = newEvidenceId("failure"),
            physicalGeneration = physicalGeneration,
            dispatchId = dispatchId,
            failure = failure,
        )
    }

    /**
     * The returned LedgerData holds copies made with toMap and toList. The snapshot captures the
     * state and evidence lists as they stood at the moment of freezing.
     */
    private fun freeze(current: LedgerData): LedgerData =
        LedgerData(
            state = current.state,
            binding = current.binding,
            claims = current.claims.toMap(),
            dispatchEvidence = current.dispatchEvidence.toList(),
            terminalEvidence = current.terminalEvidence.toList(),
            nonDispatchEvidence = current.nonDispatchEvidence.toList(),
            failures = current.failures.toList(),
            cancellationEvidence = current.cancellationEvidence.toList(),
            frozenSnapshot = ImmutableDispatchLedgerSnapshot(
                physicalGeneration = physicalGeneration,
                state = current.state,
                physicalDispatchEvidence = current.dispatchEvidence,
                terminalEvidence = current.terminalEvidence,
                nonDispatchEvidence = current.nonDispatchEvidence,
                failures = current.failures,
                cancellationEvidence = current.cancellationEvidence,
            ),
        )

    /**
     * Formats each id as uppercase hexadecimal padded to three digits before validation. For
     * example, 2016 becomes "7E0" and 7 becomes "007". padStart never truncates, so 2048 becomes
     * "800", and deciding whether a value is out of range is left to ModuleAddressValidator.
     */
    private fun validate(address: CanAddressPair): ModuleAddressValidationResult {
        val request = address.requestId.toString(16).uppercase(Locale.ROOT).padStart(3, '0')
        val response = address.responseId.toString(16).uppercase(Locale.ROOT).padStart(3, '0')
        return ModuleAddressValidator.validate(
            RawModuleAddress(
                namespace = "ISO_15765_PHYSICAL_11_BIT",
                requestAddress = request,
                responseOrTargetAddress = response,
            ),
        )
    }

    /**
     * Replaces only the binding and carries frozenSnapshot over unchanged.
     */
    private fun copyWith(current: LedgerData, binding: BoundTransport): LedgerData =
        LedgerData(
            state = current.state,
            binding = binding,
            claims = current.claims,
            dispatchEvidence = current.dispatchEvidence,
            terminalEvidence = current.terminalEvidence,
            nonDispatchEvidence = current.nonDispatchEvidence,
            failures = current.failures,
            cancellationEvidence = current.cancellationEvidence,
            frozenSnapshot = current.frozenSnapshot,
        )

    /**
     * Clears frozenSnapshot. Every caller in this class wraps the result in freeze, so the fenced
     * state is always published sealed.
     */
    private fun withFailure(
        current: LedgerData,
        targetState: DispatchLedgerState,
        evidence: PhysicalDispatchFailureEvidence,
    ): LedgerData =
        LedgerData(
            state = targetState,
            binding = current.binding,
            claims = current.claims,
            dispatchEvidence = current.dispatchEvidence,
            terminalEvidence = current.terminalEvidence,
            nonDispatchEvidence = current.nonDispatchEvidence,
            failures = current.failures + evidence,
            cancellationEvidence = current.cancellationEvidence,
            frozenSnapshot = null,
        )
}
