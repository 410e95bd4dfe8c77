/*
 * Declares the suspending operations a vehicle-engine bridge provider must implement. Each
 * operation takes its own nested ExternalEngineRequest subtype and returns an
 * ExternalAttemptResult typed to that operation's payload. Because every method suspends, callers
 * must invoke them from a coroutine.
 */
package com.welrivex.dashobd.layers.external

/**
 * Provider-neutral external transport SPI for a vehicle-engine bridge.
 *
 * Every operation returns [ExternalAttemptResult] instead of throwing.
 */
interface ExternalEngineTransport {
    suspend fun providerCapabilities(
        request: ExternalEngineRequest.ProviderCapabilities,
    ): ExternalAttemptResult<ExternalCapabilitySet>

    suspend fun health(
        request: ExternalEngineRequest.Health,
    ): ExternalAttemptResult<ExternalHealthResult>

    suspend fun resolveVehicle(
        request: ExternalEngineRequest.ResolveVehicle,
    ): ExternalAttemptResult<ExternalVehicleResolution>

    /**
     * On success the payload is a bare ExternalIdentifier rather than a dedicated result type.
     */
    suspend fun sessionOpen(
        request: ExternalEngineRequest.SessionOpen,
    ): ExternalAttemptResult<ExternalIdentifier>

    /**
     * The success payload is Unit, so the ExternalAttemptResult wrapper itself is the only report
     * of how closing went.
     */
    suspend fun sessionClose(
        request: ExternalEngineRequest.SessionClose,
    ): ExternalAttemptResult<Unit>

    suspend fun handshake(
        request: ExternalEngineRequest.Handshake,
    ): ExternalAttemptResult<ExternalHandshakeResult>

    suspend fun moduleDiscovery(
        request: ExternalEngineRequest.ModuleDiscovery,
    ): ExternalAttemptResult<ExternalModuleDiscoveryResult>

    suspend fun serviceEnumerate(
        request: ExternalEngineRequest.ServiceEnumerate,
    ): ExternalAttemptResult<ExternalServiceEnumerateResult>

    suspend fun liveEnumerate(
        request: ExternalEngineRequest.LiveEnumerate,
    ): ExternalAttemptResult<ExternalLiveEnumerateResult>

    suspend fun dtcRead(
        request: ExternalEngineRequest.DtcRead,
    ): ExternalAttemptResult<ExternalDtcReadResult>

    suspend fun liveRead(
        request: ExternalEngineRequest.LiveRead,
    ): ExternalAttemptResult<ExternalLiveReadResult>

    suspend fun executeOperation(
        request: ExternalEngineRequest.ExecuteOperation,
    ): ExternalAttemptResult<ExternalExecuteOperationResult>

    /**
     * Unlike sessionClose, this reports a typed ExternalCancelResult rather than Unit, so a
     * cancellation outcome carries its own payload.
     */
    suspend fun cancel(
        request: ExternalEngineRequest.Cancel,
    ): ExternalAttemptResult<ExternalCancelResult>
}
