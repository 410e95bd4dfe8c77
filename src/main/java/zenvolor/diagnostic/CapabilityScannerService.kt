/*
 * Contract for a capability scanner whose scan takes a DiagnosticScope.
 */
package zenvolor.diagnostic

import zenvolor.domain.DiagnosticScope

// ── Capability scanner ──────────────────────────

interface CapabilityScannerService {
    fun lastResult(): CapabilityScanResult
    /**
     * Suspending, so callers need a coroutine or another suspend function.
     */
    suspend fun scan(scope: DiagnosticScope): CapabilityScanResult
}
