/*
 * Either None, or CanMode01 carrying a session generation and an integer protocol.
 */
package com.welrivex.dashobd.diagnostics

sealed interface ElmResponderEvidence {
    data object None : ElmResponderEvidence

    data class CanMode01(
        val sessionGeneration: Long,
        val protocol: Int
    ) : ElmResponderEvidence
}
