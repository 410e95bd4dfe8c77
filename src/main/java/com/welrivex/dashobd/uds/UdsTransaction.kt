/*
 * Pairs one typed UDS result with its logical, physical, continuation and busy-retry counts and
 * the response metadata.
 */
package com.welrivex.dashobd.uds

data class UdsTransaction(
    val result: UdsResult,
    val logicalRequestCount: Int,
    val physicalRequestCount: Int,
    val continuationReadCount: Int,
    val busyRetryCount: Int,
    val metadata: UdsResponseMetadata
)
