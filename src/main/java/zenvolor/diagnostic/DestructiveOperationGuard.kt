/*
 * Decides whether a destructive operation request may proceed, returning a GuardDecision.
 */
package zenvolor.diagnostic

interface DestructiveOperationGuard {
    fun evaluate(request: DestructiveOperationRequest): GuardDecision
}
