package com.welrivex.dashobd.uds

/**
 * Outcome of create: either a usable context or exactly one failure reason.
 */
sealed interface Task11UdsRequestContextResult {
    data class Valid(
        val context: Task11UdsRequestContext,
    ) : Task11UdsRequestContextResult

    data class Rejected(
        val failure: Task11UdsContextFailure,
    ) : Task11UdsRequestContextResult
}
