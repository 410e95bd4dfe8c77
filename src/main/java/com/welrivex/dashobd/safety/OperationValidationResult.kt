package com.welrivex.dashobd.safety

/**
 * The result of a complete [OperationGuard] validation pass.
 *
 * [Approved] means every requirement passed and the operation may proceed.
 * [Blocked] carries one [SafetyCheckResult.Fail] per failed requirement so
 * all blocking reasons can be shown at once.
 */
sealed class OperationValidationResult {
    /** All safety requirements are satisfied. */
    data object Approved : OperationValidationResult()

    /** One or more requirements failed. */
    data class Blocked(val failures: List<SafetyCheckResult.Fail>) : OperationValidationResult()
}
