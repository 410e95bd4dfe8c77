/*
 * Finishes a PIN pairing attempt for an adapter candidate and writes the outcome into the caller's
 * shared Compose state. On failure the PIN prompt stays open and an error message is set. On
 * success the prompt is closed, the auto-connect markers are cleared, and refreshSelection runs
 * with the same state holders. The refresh can then restore or pick the adapter from the new
 * detection results.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.AutoConnectProcessState

internal suspend fun pairAndRefreshAfterPin(
    context: Context,
    candidate: AdapterCandidate,
    pin: String,
    bluetoothPairingInProgress: MutableState<Boolean>,
    bluetoothPinPromptCandidate: MutableState<AdapterCandidate?>,
    hasAutoConnectedThisLaunch: MutableState<Boolean>,
    selectionStore: AdapterSelectionStore,
    registry: AdapterTransportRegistry,
    detectedCandidates: MutableState<List<AdapterCandidate>>,
    adapterDiscoveryComplete: MutableState<Boolean>,
    restoredFromSavedPreference: MutableState<Boolean>,
    activeTransportId: MutableState<String>,
    selectedCandidate: MutableState<AdapterCandidate?>,
    selectionRefreshSerial: MutableIntState,
    bluetoothPinError: MutableState<String>,
) {
    val paired = pairBluetoothDevice(context, candidate.identifier, pin)
    // The in-progress flag is cleared before branching, so the UI stops showing pairing activity
    // whether or not the PIN worked.
    setBluetoothPairingInProgress(bluetoothPairingInProgress, false)
    if (!paired) {
        // The prompt candidate is left untouched here, so the user can retry the PIN on the same
        // adapter.
        setBluetoothPinError(
            bluetoothPinError,
            "That PIN did not pair. Check the adapter label and try again.",
        )
    } else {
        setBluetoothPinPromptCandidate(bluetoothPinPromptCandidate, null)
        // Both auto-connect markers are reset before refreshSelection runs, so the refresh sees
        // them already cleared.
        AutoConnectProcessState.resetForExplicitRetry()
        setHasAutoConnectedThisLaunch(hasAutoConnectedThisLaunch, false)
        refreshSelection(
            selectionStore = selectionStore,
            registry = registry,
            context = context,
            detectedCandidates = detectedCandidates,
            adapterDiscoveryComplete = adapterDiscoveryComplete,
            restoredFromSavedPreference = restoredFromSavedPreference,
            activeTransportId = activeTransportId,
            selectedCandidate = selectedCandidate,
            selectionRefreshSerial = selectionRefreshSerial,
        )
    }
}
