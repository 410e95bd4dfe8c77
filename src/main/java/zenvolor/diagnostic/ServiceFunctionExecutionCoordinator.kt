/*
 * Gates and runs a two-step service-function mutation. prepareConfirmation checks commercial
 * admission, a pending-verification flag, explicit authorization, risk and coverage, and
 * OperationGuard preconditions, then stores a fingerprint of the action with the admission it was
 * granted. executeConfirmed consumes that stored pair under the lock, checks admission,
 * fingerprint and preconditions again, then calls dispatch and, on a verified send,
 * verifyReadOnly. An uncertain dispatch result sets verificationRequired, which blocks both
 * confirmation and execution until verifyAfterReconnect gets a true read-only check. Shared state
 * is guarded by stateLock, while the suspend callbacks run outside it.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.safety.OperationGuard
import com.welrivex.dashobd.safety.OperationValidationResult
import com.welrivex.dashobd.safety.RiskLevel
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.expertmode.ExpertModeServiceHolder

/**
 * gatekeeper and expertModeActive are only used to build commercialPolicy, while the session-id
 * and clock lambdas are invoked at each evidence record, so they report values from the time the
 * outcome is recorded.
 */
class ServiceFunctionExecutionCoordinator(
    private val operationGuard: OperationGuard = OperationGuard(),
    private val evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
    private val connectionSessionId: () -> String? = { null },
    private val driveSessionId: () -> String? = { null },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
    expertModeActive: () -> Boolean = { ExpertModeServiceHolder.service.isActive() },
) {
    // pendingConfirmation and pendingAdmission are set together on a Ready result and cleared
    // together on every consume, reject or uncertain outcome.
    private var pendingConfirmation: ConfirmationFingerprint? = null
    private var pendingAdmission: CommercialAdmission? = null
    // Set only by markVerificationRequired and cleared only by a successful verifyAfterReconnect.
    private var verificationRequired = false
    private val commercialPolicy = ServiceFunctionCommercialPolicy(gatekeeper, expertModeActive)
    private val stateLock = Any()

    fun prepareConfirmation(
        action: ServiceFunctionAction,
        explicitlyAuthorized: Boolean,
    ): ServiceFunctionConfirmation = synchronized(stateLock) {
        // Clearing first means any Blocked return leaves nothing executable, so an earlier Ready
        // cannot survive a failed re-prepare.
        pendingConfirmation = null
        pendingAdmission = null
        // This snapshot is what gets stored as pendingAdmission, so execution is later checked
        // against the admission granted at confirmation as well as a fresh one.
        val admission = commercialPolicy.admit()
        commercialPolicy.denial(action.functions, admission)?.let {
            return ServiceFunctionConfirmation.Blocked(it)
        }
        if (verificationRequired) {
            return ServiceFunctionConfirmation.Blocked(
                ServiceFunctionExecutionBlock.VERIFICATION_REQUIRED,
            )
        }
        if (!explicitlyAuthorized) {
            return ServiceFunctionConfirmation.Blocked(
                ServiceFunctionExecutionBlock.UNAUTHORIZED,
            )
        }
        // Check order decides the reported reason: an unauthorized request for a BLOCKED function
        // reports UNAUTHORIZED, not COVERAGE_UNAVAILABLE.
        if (action.functions.any { it.parsedRiskLevel == RiskLevel.BLOCKED || it.isCoverageBlocked }) {
            return ServiceFunctionConfirmation.Blocked(
                ServiceFunctionExecutionBlock.COVERAGE_UNAVAILABLE,
            )
        }
        // True when the guard blocks at least one function; one failing function rejects the whole
        // action.
        val validation = action.functions.any {
            operationGuard.validate(
                it,
                action.vehicleProfile,
                action.adapterProfile,
                action.liveState,
            ) is OperationValidationResult.Blocked
        }
        if (validation) {
            return ServiceFunctionConfirmation.Blocked(
                ServiceFunctionExecutionBlock.PRECONDITIONS_FAILED,
            )
        }
        pendingConfirmation = fingerprint(action)
        pendingAdmission = admission
        ServiceFunctionConfirmation.Ready
    }

    suspend fun executeConfirmed(
        currentAction: ServiceFunctionAction,
        dispatch: suspend () -> MutationResult<Unit>,
        verifyReadOnly: suspend () -> Boolean,
    ): ServiceFunctionExecutionOutcome {
        // The admission granted at confirmation time is consumed together with the confirmation.
        val confirmedAdmission = synchronized(stateLock) {
            // A denial under a fresh admission also discards the stored confirmation, so a new
            // confirmation is needed once access is regained.
            commercialPolicy.denial(
                currentAction.functions,
                commercialPolicy.admit(),
            )?.let {
                pendingConfirmation = null
                pendingAdmission = null
                return ServiceFunctionExecutionOutcome.Blocked(it)
            }
            // Computed here but only applied after the confirmation is known to exist, so a
            // missing confirmation reports NO_CONFIRMATION whatever the policy returns for a null
            // admission.
            val reuseBlock = commercialPolicy.denial(
                currentAction.functions,
                pendingAdmission,
            )
            if (verificationRequired) {
                return ServiceFunctionExecutionOutcome.Blocked(
                    ServiceFunctionExecutionBlock.VERIFICATION_REQUIRED,
                )
            }
            val pending = pendingConfirmation
                ?: return ServiceFunctionExecutionOutcome.Blocked(
                    ServiceFunctionExecutionBlock.NO_CONFIRMATION,
                )
            if (reuseBlock != null) {
                pendingConfirmation = null
                pendingAdmission = null
                return ServiceFunctionExecutionOutcome.Blocked(reuseBlock)
            }
            // The fingerprint covers ordered operation ids, resolved identity, provider and
            // connection generation, so a connectionGeneration of 4 at confirmation and 5 now
            // yields StaleConfirmation.
            if (pending != fingerprint(currentAction)) {
                pendingConfirmation = null
                pendingAdmission = null
                return ServiceFunctionExecutionOutcome.StaleConfirmation
            }
            // The confirmation is single-use: it is cleared before leaving the lock, so a
            // concurrent second call finds NO_CONFIRMATION.
            val admission = pendingAdmission
            pendingConfirmation = null
            pendingAdmission = null
            admission
        }

        // Preconditions are rerun because liveState may have changed since confirmation; the
        // confirmation is already consumed, so a failure here requires preparing again.
        val preflightFailed = currentAction.functions.any {
            it.parsedRiskLevel == RiskLevel.BLOCKED ||
                it.isCoverageBlocked ||
                operationGuard.validate(
                    it,
                    currentAction.vehicleProfile,
                    currentAction.adapterProfile,
                    currentAction.liveState,
                ) is OperationValidationResult.Blocked
        }
        if (preflightFailed) {
            return ServiceFunctionExecutionOutcome.Blocked(
                ServiceFunctionExecutionBlock.PRECONDITIONS_FAILED,
            )
        }
        // The admission consumed from confirmation must still admit the current function list.
        commercialPolicy.denial(
            currentAction.functions,
            confirmedAdmission,
        )?.let {
            return ServiceFunctionExecutionOutcome.Blocked(it)
        }

        // Only dispatch is inside the try; a throw means transmission may already have begun, so
        // it is treated like an unverified send rather than NotSent.
        return when (val dispatchResult = try {
            dispatch()
        } catch (throwable: Exception) {
            markVerificationRequired()
            recordDispatchedOutcome(
                currentAction,
                DiagnosticEvidenceOutcome.TRANSPORT_FAILURE,
            )
            return ServiceFunctionExecutionOutcome.OutcomeUnknown(
                throwable.message ?: "Dispatch failed after transmission may have started.",
            )
        }) {
            is MutationResult.NotSent -> ServiceFunctionExecutionOutcome.NotSent(
                dispatchResult.reason,
            )
            is MutationResult.SentButUnverified -> {
                // The mutation may have reached the vehicle, so further work is blocked until a
                // read-only check succeeds.
                markVerificationRequired()
                recordDispatchedOutcome(
                    currentAction,
                    DiagnosticEvidenceOutcome.TRANSPORT_FAILURE,
                )
                ServiceFunctionExecutionOutcome.OutcomeUnknown(dispatchResult.reason)
            }
            is MutationResult.SentAndVerified -> {
                // A throwing verifyReadOnly counts as false, so the result becomes OutcomeUnknown
                // and sets the verification flag.
                val verified = runCatching { verifyReadOnly() }.getOrDefault(false)
                if (verified) {
                    recordDispatchedOutcome(
                        currentAction,
                        DiagnosticEvidenceOutcome.SUCCESS,
                    )
                    ServiceFunctionExecutionOutcome.Success
                } else {
                    markVerificationRequired()
                    recordDispatchedOutcome(
                        currentAction,
                        DiagnosticEvidenceOutcome.TRANSPORT_FAILURE,
                    )
                    ServiceFunctionExecutionOutcome.OutcomeUnknown(
                        "The mutation was sent but its read-only post-verification was inconclusive.",
                    )
                }
            }
        }
    }

    suspend fun verifyAfterReconnect(
        verifyReadOnly: suspend () -> Boolean,
    ): ServiceFunctionVerificationOutcome {
        // The flag is read under the lock but the check runs outside it; StillUnknown leaves the
        // flag set, so callers can retry.
        if (!synchronized(stateLock) { verificationRequired }) return ServiceFunctionVerificationOutcome.NotRequired
        val verified = runCatching { verifyReadOnly() }.getOrDefault(false)
        if (verified) {
            synchronized(stateLock) {
                verificationRequired = false
            }
            return ServiceFunctionVerificationOutcome.Verified
        }
        return ServiceFunctionVerificationOutcome.StillUnknown
    }

    // Dropping the pending pair here means no confirmation survives an uncertain outcome.
    private fun markVerificationRequired() {
        synchronized(stateLock) {
            verificationRequired = true
            pendingConfirmation = null
            pendingAdmission = null
        }
    }

    private fun recordDispatchedOutcome(
        action: ServiceFunctionAction,
        outcome: DiagnosticEvidenceOutcome,
    ) {
        // Keyed on connection generation and action.function id; generation 3 and id "x" give
        // callId "service-function:3:x".
        evidenceRecorder.record(
            DiagnosticEvidenceEvent(
                callId = "service-function:${action.connectionGeneration}:${action.function.id}",
                phase = DiagnosticEvidencePhase.SERVICE_FUNCTION,
                command = action.function.id,
                outcome = outcome,
                timestampMs = nowMs(),
                connectionSessionId = connectionSessionId(),
                driveSessionId = driveSessionId(),
                operationId = action.function.id,
                transportType = action.adapterProfile.transportType.name,
            ),
        )
    }

    // operationIds is an ordered list, so the same functions in another order do not match.
    private fun fingerprint(action: ServiceFunctionAction): ConfirmationFingerprint =
        ConfirmationFingerprint(
            operationIds = action.functions.map { it.id },
            resolvedIdentity = action.resolvedIdentity,
            providerId = action.providerId,
            connectionGeneration = action.connectionGeneration,
        )

    private data class ConfirmationFingerprint(
        val operationIds: List<String>,
        val resolvedIdentity: String,
        val providerId: String,
        val connectionGeneration: Long,
    )
}
