package com.welrivex.dashobd.connection

/**
 * writeWithPhysicalAuthorization has already called authorizePhysicalWrite before it calls
 * writeAuthorized.
 */
interface PhysicalWriteAuthorizationTransport {
    /**
     * Performs a physical write after the authorization has been accepted.
     */
    suspend fun writeAuthorized(
        bytes: ByteArray,
        authorization: PhysicalWriteAuthorization
    )
}
