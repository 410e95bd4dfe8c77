/*
 * Wraps an external diagnostic engine transport in a client that tracks one session and an epoch
 * counter, and turns raw attempt results into ProviderOperationOutcome values. Each public
 * operation builds a request stamped with ExternalProtocolVersioning.CURRENT and a deadline, sends
 * it through the transport and passes the result through translate. Translation sorts delivered
 * claims and transport failures into success, pre-dispatch or ambiguous outcomes. openSession must
 * succeed before any session-scoped call reaches the transport. Session id and epoch are shared
 * mutable state read by every operation.
 */
package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.ProviderOperationOutcome

/**
 * Owns the session handle and the epoch. The session-lifecycle operations (`sessionOpen`,
 * `sessionClose`) are exempt from the epoch check. All other operations are epoch-fenced: an
 * operation in flight on a previous session must not complete as a success against the current one.
 */
class ExternalEngineClient(private val transport: ExternalEngineTransport) {

    /**
     * Null means no session. Only a successful openSession sets it, and every closeSession that
     * finds a session clears it. fenced passes it as the session identifier in each session-scoped
     * request.
     */
    private var activeSessionId: String? = null
    /**
     * Incremented once per successful openSession and never reset, so after two successful opens
     * it is 2. closeSession leaves it unchanged.
     */
    private var currentEpoch: Long = 0L

    /**
     * Equal readings taken at two moments mean no new session opened between them.
     */
    fun getEpoch(): Long = currentEpoch
    /**
     * Reflects local state only; it is false after any close attempt, even one the engine did not
     * confirm.
     */
    fun isSessionOpen(): Boolean = activeSessionId != null

    /** Opens a session; establishes the active epoch. Not epoch-fenced. */
    suspend fun openSession(
        vehicle: ExternalVehicleIdentitySnapshot,
        adapter: ExternalAdapterDescriptor,
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalIdentifier> {
        // The open request carries no session id, which is why this path does not go through
        // fenced.
        val request = ExternalEngineRequest.SessionOpen(
            protocolVersion = ExternalProtocolVersioning.CURRENT,
            deadline = deadline,
            vehicle = vehicle,
            adapter = adapter,
        )
        val outcome = translate(
            ExternalOperationKind.SESSION_OPEN,
            transport.sessionOpen(request),
        )
        // Only Success changes state; a failed open keeps the previous epoch and any previously
        // active session id. A successful open while a session is already active replaces the
        // stored id without sending a close for the old one.
        if (outcome is ProviderOperationOutcome.Success) {
            // Moving the epoch makes any fenced call still suspended on the old session report
            // Ambiguous.ProviderUnhealthy when it resumes.
            currentEpoch++
            activeSessionId = outcome.value.value
        }
        return outcome
    }

    /**
     * Closes the current session. Not epoch-fenced. Ends the session unconditionally — a failed
     * close has still ended it as far as the caller is concerned; the outcome reports whether the
     * engine confirmed it.
     */
    suspend fun closeSession(
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<Unit> {
        // With no session open, close sends nothing and reports Success.
        val sessionId = activeSessionId ?: return ProviderOperationOutcome.Success(Unit)
        val request = ExternalEngineRequest.SessionClose(
            protocolVersion = ExternalProtocolVersioning.CURRENT,
            deadline = deadline,
            sessionId = ExternalIdentifier(sessionId),
        )
        val outcome = translate(
            ExternalOperationKind.SESSION_CLOSE,
            transport.sessionClose(request),
        )
        // Cleared after the transport returns, whatever the outcome, so a Timeout still leaves the
        // client without a session. The epoch is not touched, so a fenced call in flight across a
        // close is translated normally.
        activeSessionId = null
        return outcome
    }

    suspend fun discoverModules(
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalModuleDiscoveryResult> = fenced(
        ExternalOperationKind.MODULE_DISCOVERY
    ) { session ->
        transport.moduleDiscovery(
            ExternalEngineRequest.ModuleDiscovery(
                ExternalProtocolVersioning.CURRENT, deadline, session
            )
        )
    }

    /**
     * moduleId is wrapped in ExternalIdentifier as given.
     */
    suspend fun readDtc(
        moduleId: String,
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalDtcReadResult> = fenced(
        ExternalOperationKind.DTC_READ
    ) { session ->
        transport.dtcRead(
            ExternalEngineRequest.DtcRead(
                ExternalProtocolVersioning.CURRENT, deadline, session, ExternalIdentifier(moduleId)
            )
        )
    }

    suspend fun enumerateLive(
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalLiveEnumerateResult> = fenced(
        ExternalOperationKind.LIVE_ENUMERATE
    ) { session ->
        transport.liveEnumerate(
            ExternalEngineRequest.LiveEnumerate(
                ExternalProtocolVersioning.CURRENT, deadline, session
            )
        )
    }

    /**
     * operationId is wrapped in DiagnosticProviderOperationId as given; the same holds for
     * executeOperation and cancel.
     */
    suspend fun readLive(
        operationId: String,
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalLiveReadResult> = fenced(
        ExternalOperationKind.LIVE_READ
    ) { session ->
        transport.liveRead(
            ExternalEngineRequest.LiveRead(
                ExternalProtocolVersioning.CURRENT, deadline, session, DiagnosticProviderOperationId(operationId)
            )
        )
    }

    suspend fun enumerateServices(
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalServiceEnumerateResult> = fenced(
        ExternalOperationKind.SERVICE_ENUMERATE
    ) { session ->
        transport.serviceEnumerate(
            ExternalEngineRequest.ServiceEnumerate(
                ExternalProtocolVersioning.CURRENT, deadline, session
            )
        )
    }

    /**
     * Unlike the other operations, an engine claim of no dispatch here becomes Ambiguous, so
     * callers cannot read it as proof the operation did not run.
     */
    suspend fun executeOperation(
        operationId: String,
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalExecuteOperationResult> = fenced(
        ExternalOperationKind.EXECUTE_OPERATION
    ) { session ->
        transport.executeOperation(
            ExternalEngineRequest.ExecuteOperation(
                ExternalProtocolVersioning.CURRENT, deadline, session, DiagnosticProviderOperationId(operationId)
            )
        )
    }

    /**
     * Cancel is itself fenced: it needs an open session, and its result becomes Ambiguous if a new
     * session opens while it waits.
     */
    suspend fun cancel(
        operationId: String,
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalCancelResult> = fenced(
        ExternalOperationKind.CANCEL
    ) { session ->
        transport.cancel(
            ExternalEngineRequest.Cancel(
                ExternalProtocolVersioning.CURRENT, deadline, session, DiagnosticProviderOperationId(operationId)
            )
        )
    }

    suspend fun health(
        deadline: ExternalDeadlineMs = DEFAULT_DEADLINE,
    ): ProviderOperationOutcome<ExternalHealthResult> = fenced(
        ExternalOperationKind.HEALTH
    ) { session ->
        transport.health(
            ExternalEngineRequest.Health(
                ExternalProtocolVersioning.CURRENT, deadline, session
            )
        )
    }

    /**
     * Runs a session-scoped operation under the epoch fence.
     *
     * The epoch is snapshotted before the call. A result that completes after the epoch has
     * moved on is a stale success and is treated as ambiguous.
     */
    private suspend fun <T> fenced(
        kind: ExternalOperationKind,
        call: suspend (ExternalIdentifier) -> ExternalAttemptResult<T>,
    ): ProviderOperationOutcome<T> {
        // Without a session the transport is never called.
        val sessionId = activeSessionId
            ?: return ProviderOperationOutcome.PreDispatch.ProviderUnavailable
        // Example: epoch 3 is captured, openSession succeeds during the suspended call and makes
        // it 4. The comparison then fails and even a delivered Success is discarded.
        val epochAtDispatch = currentEpoch
        val attempt = call(ExternalIdentifier(sessionId))
        if (currentEpoch != epochAtDispatch) {
            // Transport failures are also collapsed here, so a stale call never reports a
            // pre-dispatch outcome.
            return ProviderOperationOutcome.Ambiguous.ProviderUnhealthy
        }
        return translate(kind, attempt)
    }

    private fun <T> translate(
        kind: ExternalOperationKind,
        attempt: ExternalAttemptResult<T>,
    ): ProviderOperationOutcome<T> = when (attempt) {
        is ExternalAttemptResult.Delivered -> translateDelivered(kind, attempt.response)
        is ExternalAttemptResult.TransportFailed -> translateTransportFailure(attempt.reason)
    }

    /**
     * Only the kind decides the special case below; the response's own fields are not checked
     * against the request.
     */
    private fun <T> translateDelivered(
        kind: ExternalOperationKind,
        response: ExternalEngineResponse<T>,
    ): ProviderOperationOutcome<T> = when (val outcome = response.outcome) {
        is ExternalOutcomeClaim.Success -> ProviderOperationOutcome.Success(outcome.value)
        is ExternalOutcomeClaim.NoDispatchClaimed -> {
            // The engine's no-dispatch claim is not trusted for EXECUTE_OPERATION.
            if (kind == ExternalOperationKind.EXECUTE_OPERATION) {
                // Mapped to the same outcome as a lost connection, since the operation may have
                // run.
                ProviderOperationOutcome.Ambiguous.ProviderUnhealthy
            } else {
                translateNoDispatchClaimed(outcome)
            }
        }
        is ExternalOutcomeClaim.DispatchUnresolved -> translateDispatchUnresolved(outcome)
    }

    private fun translateNoDispatchClaimed(
        claim: ExternalOutcomeClaim.NoDispatchClaimed
    ): ProviderOperationOutcome.PreDispatch = when (claim) {
        // A delivered claim of absence maps to the same ProviderAbsent as an unreachable
        // transport.
        ExternalOutcomeClaim.NoDispatchClaimed.EngineAbsent ->
            ProviderOperationOutcome.PreDispatch.ProviderAbsent
        ExternalOutcomeClaim.NoDispatchClaimed.EngineIncompatible,
        ExternalOutcomeClaim.NoDispatchClaimed.EngineUnhealthy ->
            ProviderOperationOutcome.PreDispatch.ProviderUnavailable
        // An engine that no longer knows the session is reported as unavailable. The local session
        // id is kept, so later calls keep sending it until the session is closed or reopened.
        ExternalOutcomeClaim.NoDispatchClaimed.SessionUnknown ->
            ProviderOperationOutcome.PreDispatch.ProviderUnavailable
        ExternalOutcomeClaim.NoDispatchClaimed.OperationUnsupported ->
            ProviderOperationOutcome.PreDispatch.OperationUnsupported
        // Vehicle resolution failure is exposed to callers as the vehicle being unsupported.
        ExternalOutcomeClaim.NoDispatchClaimed.VehicleUnresolved ->
            ProviderOperationOutcome.PreDispatch.VehicleUnsupported
    }

    /**
     * Every branch here is ambiguous because the engine cannot say whether the work happened; only
     * EngineCrashed carries a detail string.
     */
    private fun translateDispatchUnresolved(
        claim: ExternalOutcomeClaim.DispatchUnresolved
    ): ProviderOperationOutcome.Ambiguous = when (claim) {
        is ExternalOutcomeClaim.DispatchUnresolved.EngineCrashed ->
            ProviderOperationOutcome.Ambiguous.ProviderCrashed(claim.detail)
        ExternalOutcomeClaim.DispatchUnresolved.EngineTimeout ->
            ProviderOperationOutcome.Ambiguous.Timeout
        ExternalOutcomeClaim.DispatchUnresolved.EngineDisconnected ->
            ProviderOperationOutcome.Ambiguous.ProviderUnhealthy
    }

    /**
     * An unreachable engine never received the request, so that failure is pre-dispatch.
     * Everything else may or may not have reached the engine.
     */
    private fun translateTransportFailure(
        reason: ExternalTransportFailureReason
    ): ProviderOperationOutcome.Failure = when (reason) {
        // The only transport failure treated as pre-dispatch.
        ExternalTransportFailureReason.ENGINE_UNREACHABLE ->
            ProviderOperationOutcome.PreDispatch.ProviderAbsent
        ExternalTransportFailureReason.CONNECTION_LOST ->
            ProviderOperationOutcome.Ambiguous.ProviderUnhealthy
        ExternalTransportFailureReason.TIMED_OUT ->
            ProviderOperationOutcome.Ambiguous.Timeout
        // A cancelled attempt may already have reached the engine, so it is not reported as
        // pre-dispatch.
        ExternalTransportFailureReason.CANCELLED ->
            ProviderOperationOutcome.Ambiguous.ProviderUnhealthy
        // A fixed message is used because the reason carries no detail of its own.
        ExternalTransportFailureReason.MALFORMED_RESPONSE ->
            ProviderOperationOutcome.Ambiguous.ProviderCrashed(
                "Malformed response from external engine."
            )
    }

    companion object {
        /**
         * Five seconds, used by every operation whose caller passes no deadline.
         */
        val DEFAULT_DEADLINE: ExternalDeadlineMs = ExternalDeadlineMs(5_000L)
    }
}
