/*
 * The authorization check runs first, so if it throws nothing is written; authorization-aware
 * transports also receive the authorization.
 */
package com.welrivex.dashobd.connection

suspend fun DiagnosticTransport.writeWithPhysicalAuthorization(
    bytes: ByteArray,
    authorization: PhysicalWriteAuthorization
) {
    authorization.authorizePhysicalWrite()
    if (this is PhysicalWriteAuthorizationTransport) {
        writeAuthorized(bytes, authorization)
    } else {
        write(bytes)
    }
}
