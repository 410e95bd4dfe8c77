package com.welrivex.dashobd.link

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/**
 * App-internal seam between diagnostic orchestration and an active OBD transport.
 *
 * The overloads taking a [PhysicalWriteAuthorization] authorize the physical write
 * before delegating to the plain variants.
 */
interface DiagnosticLink {
    val id: String

    suspend fun request(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
    ): String

    /**
     * Sends the same request as request unless an implementation overrides it.
     */
    suspend fun requestOnce(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
    ): String = request(address, payloadHex, timeoutMs)

    suspend fun request(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        // If authorizePhysicalWrite throws, the request below is never sent, so authorization must
        // stay ahead of the delegation.
        authorization.authorizePhysicalWrite()
        return request(address, payloadHex, timeoutMs)
    }

    suspend fun selectModule(
        address: Int,
        rxId: String,
    )

    suspend fun selectModuleForLivePolling(
        address: Int,
        rxId: String,
    ) {
        selectModule(address, rxId)
    }

    suspend fun restoreObdDefaults()

    suspend fun restoreObdDefaults(authorization: PhysicalWriteAuthorization) {
        // As with request, authorization comes first, and a throw here skips the restore.
        authorization.authorizePhysicalWrite()
        restoreObdDefaults()
    }

    /**
     * Links that don't override this report no voltage as null.
     */
    suspend fun readVoltage(): Double? = null

    /**
     * Provides evidence of module presence/absence for the given address and receive ID.
     *
     * A null result means the active link cannot provide this evidence.
     */
    suspend fun silentModuleEvidence(
        address: Int,
        rxId: String,
    ): String? = null
}
