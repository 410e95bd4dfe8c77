package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/**
 * Authorizes a physical write by invoking the supplied callback.
 */
class OwnershipEvidenceDispatchLease(
    private val authorize: () -> Unit,
) : PhysicalWriteAuthorization {
    /**
     * Any exception thrown by the callback passes straight to the caller.
     */
    override fun authorizePhysicalWrite() = authorize()
}
