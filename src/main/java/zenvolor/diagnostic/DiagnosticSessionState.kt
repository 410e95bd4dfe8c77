/*
 * Models a diagnostic session's lifecycle as a closed set of states, from Idle through the setup
 * steps to Ready, plus Error and Reconnecting.
 */
package zenvolor.diagnostic

/**
 * Lifecycle states of a diagnostic session.
 */
sealed class DiagnosticSessionState {
    object Idle : DiagnosticSessionState()
    data class Connecting(val step: String) : DiagnosticSessionState()
    object TestingAdapter : DiagnosticSessionState()
    object FindingAdapter : DiagnosticSessionState()
    object DetectingProtocol : DiagnosticSessionState()
    object ScanningCapabilities : DiagnosticSessionState()
    object BuildingDashboard : DiagnosticSessionState()
    object Ready : DiagnosticSessionState()
    /**
     * Errors count as retryable unless created with isRetryable set to false.
     */
    data class Error(val message: String, val isRetryable: Boolean = true) : DiagnosticSessionState()
    data class Reconnecting(val attempt: Int, val maxAttempts: Int) : DiagnosticSessionState()
}
