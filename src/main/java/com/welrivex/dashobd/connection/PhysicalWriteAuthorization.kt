package com.welrivex.dashobd.connection

/**
 * authorizePhysicalWrite returns Unit, so it can refuse a write only by throwing.
 */
fun interface PhysicalWriteAuthorization {
    /**
     * Called immediately before each physical write.
     */
    fun authorizePhysicalWrite()
}
