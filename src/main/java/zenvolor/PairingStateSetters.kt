package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate

// Members pairAndRefreshAfterPin calls: small state setters, like the MainActivity forwarders' at
// the bottom of ZenvoLorMainNavigation.kt.

/** Bluetooth pairing: marks a PIN pairing as running (true) or finished (false). */
internal fun setBluetoothPairingInProgress(state: MutableState<Boolean>, inProgress: Boolean) {
    state.value = inProgress
}

/** Bluetooth pairing: the error the PIN prompt shows. */
internal fun setBluetoothPinError(state: MutableState<String>, error: String) {
    state.value = error
}

/** Bluetooth pairing: the adapter the PIN prompt is open for; null closes the prompt. */
internal fun setBluetoothPinPromptCandidate(state: MutableState<AdapterCandidate?>, candidate: AdapterCandidate?) {
    state.value = candidate
}

internal fun setHasAutoConnectedThisLaunch(state: MutableState<Boolean>, connected: Boolean) {
    state.value = connected
}
