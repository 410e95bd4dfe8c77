package com.welrivex.dashobd.uds

/**
 * Optional capability for failures carrying a precise transport category.
 */
interface UdsTypedTransportFailure {
    /**
     * Callers test for this interface first; other failures carry no category.
     */
    val udsTransportFailure: UdsTransportFailure
}
