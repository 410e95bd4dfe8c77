/*
 * Turns diagnostic session states into ready-to-display ConnectionPhaseMessage values, so callers
 * can show a headline, detail text and retry controls straight from the session state. messageFor
 * is a pure mapping with no stored state: each call builds a fresh message from the state passed
 * in, so callers may invoke it on every state change in any order. Only the Error branch sets the
 * error and retry fields; every other state yields a plain informational message that keeps the
 * defaults. Two extra factory methods cover situations no session state represents: a silent
 * vehicle behind a working adapter, offered as a retryable error with a Retry button, and a slow
 * adapter, reported as a non-error warning without any action button.
 */
package zenvolor.diagnostic

/**
 * Produces user-facing messages for connection phases.
 */
object ConnectionPhaseMessenger {

    /**
     * Convert diagnostic state to user-facing message.
     */
    fun messageFor(state: DiagnosticSessionState): ConnectionPhaseMessage {
        // The when is used as a value and has no else branch, so it compiles only while every
        // DiagnosticSessionState subtype is listed, and adding a subtype forces a new case here.
        // Some branches read fields of the state: Connecting falls back to a default detail when
        // step is empty or whitespace, and Reconnecting renders attempt 2 with maxAttempts 5 as
        // "Attempt 2 of 5…". In Error, isRetryable drives three fields at once, so a non-retryable
        // error gets no button and an empty action label.
        return when (state) {
            is DiagnosticSessionState.Idle ->
                ConnectionPhaseMessage(
                    headline = "Ready to connect",
                    detail = "Pair an adapter and tap Connect.",
                )

            is DiagnosticSessionState.FindingAdapter ->
                ConnectionPhaseMessage(
                    headline = "Finding adapter",
                    detail = "Scanning for paired adapters…",
                )

            is DiagnosticSessionState.Connecting ->
                ConnectionPhaseMessage(
                    headline = "Connecting",
                    detail = state.step.ifBlank { "Opening connection…" },
                )

            is DiagnosticSessionState.TestingAdapter ->
                ConnectionPhaseMessage(
                    headline = "Testing adapter",
                    detail = "Verifying adapter compatibility…",
                )

            is DiagnosticSessionState.DetectingProtocol ->
                ConnectionPhaseMessage(
                    headline = "Detecting protocol",
                    detail = "Identifying vehicle communication protocol…",
                )

            is DiagnosticSessionState.ScanningCapabilities ->
                ConnectionPhaseMessage(
                    headline = "Scanning supported sensors",
                    detail = "Discovering which signals your vehicle exposes…",
                )

            is DiagnosticSessionState.BuildingDashboard ->
                ConnectionPhaseMessage(
                    headline = "Building dashboard",
                    detail = "Assigning sensors to gauges…",
                )

            is DiagnosticSessionState.Ready ->
                ConnectionPhaseMessage(
                    headline = "Ready",
                    detail = "Live data active.",
                )

            is DiagnosticSessionState.Reconnecting ->
                ConnectionPhaseMessage(
                    headline = "Reconnecting",
                    detail = "Attempt ${state.attempt} of ${state.maxAttempts}…",
                )

            is DiagnosticSessionState.Error ->
                ConnectionPhaseMessage(
                    headline = "Connection error",
                    detail = state.message,
                    isError = true,
                    isRetryable = state.isRetryable,
                    showActionButton = state.isRetryable,
                    actionLabel = if (state.isRetryable) "Retry" else "",
                )
        }
    }

    // ── Special Messages ──────────────────────────────────────────────────────────

    /**
     * Message shown when adapter connects but vehicle is silent.
     */
    fun vehicleNoResponseMessage(): ConnectionPhaseMessage =
        ConnectionPhaseMessage(
            headline = "Adapter found, but the vehicle did not respond.",
            detail = "Try turning the ignition to ON or starting the engine.",
            isError = true,
            isRetryable = true,
            showActionButton = true,
            actionLabel = "Retry",
        )

    /**
     * Message shown when adapter responds slowly.
     */
    fun slowAdapterMessage(): ConnectionPhaseMessage =
        ConnectionPhaseMessage(
            headline = "Connected to adapter, but this adapter is responding slowly.",
            detail = "Live gauges may update slower than expected.",
            isError = false,
        )
}
