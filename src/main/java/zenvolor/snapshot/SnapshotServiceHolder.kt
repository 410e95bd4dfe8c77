package zenvolor.snapshot

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton holder for the SnapshotService instance.
 * Provides a shared instance across the app for capturing
 * diagnostic snapshots during clear-code operations.
 */
object SnapshotServiceHolder {
    /** Shared SnapshotService instance. */
    val service: SnapshotService by lazy { SnapshotService(appVersion = "0.9.0.197") }

    /** Last clear-event for UI feedback. */
    private val _lastClearEvent = MutableStateFlow<ClearCodeEvent?>(null)
    /**
     * Read-only view for observers. It stays null until recordEvent is first called.
     */
    val lastClearEvent: StateFlow<ClearCodeEvent?> = _lastClearEvent.asStateFlow()

    /** Record a clear event and update the UI feedback flow. */
    fun recordEvent(event: ClearCodeEvent) {
        // This only updates the UI flow. It does not add the event to the service's log, so
        // recording through the service is a separate step.
        _lastClearEvent.value = event
    }
}
