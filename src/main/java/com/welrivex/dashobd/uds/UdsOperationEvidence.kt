/*
 * Holds three counts for writes, continuation reads and busy retries, and construction fails if
 * any is negative.
 */
package com.welrivex.dashobd.uds

data class UdsOperationEvidence(
    val physicalWriteCount: Int,
    val continuationReadCount: Int,
    val busyRetryCount: Int
) {
    init {
        require(physicalWriteCount >= 0)
        require(continuationReadCount >= 0)
        require(busyRetryCount >= 0)
    }
}
