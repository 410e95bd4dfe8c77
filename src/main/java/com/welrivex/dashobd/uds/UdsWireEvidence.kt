/*
 * Holds four counts of locally observed wire operations, each defaulting to zero.
 */
package com.welrivex.dashobd.uds

/** Counts of wire operations observed locally. */
data class UdsWireEvidence(
    val diagnosticWrites: Int = 0,
    val continuationReads: Int = 0,
    val rawFrameWrites: Int = 0,
    val flowControlReads: Int = 0,
) {
    /**
     * Any negative count makes require throw IllegalArgumentException, so no instance ever holds
     * one.
     */
    init {
        require(diagnosticWrites >= 0)
        require(continuationReads >= 0)
        require(rawFrameWrites >= 0)
        require(flowControlReads >= 0)
    }
}
