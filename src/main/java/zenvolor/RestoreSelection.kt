/*
 * Hands every argument, untouched and by name, to refreshSelection. The caller's mutable states,
 * including the refresh serial, are passed by reference, so any update refreshSelection makes is
 * visible to the caller.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry

/**
 * The body matches refreshSelectionAfterBluetoothEnable exactly. The result type is inferred from
 * refreshSelection, so a change to its signature reaches both wrappers without editing them.
 */
suspend fun restoreSelection(
    selectionStore: AdapterSelectionStore,
    registry: AdapterTransportRegistry,
    context: Context,
    detectedCandidates: MutableState<List<AdapterCandidate>>,
    adapterDiscoveryComplete: MutableState<Boolean>,
    restoredFromSavedPreference: MutableState<Boolean>,
    activeTransportId: MutableState<String>,
    selectedCandidate: MutableState<AdapterCandidate?>,
    selectionRefreshSerial: MutableIntState
) = refreshSelection(
    selectionStore = selectionStore,
    registry = registry,
    context = context,
    detectedCandidates = detectedCandidates,
    adapterDiscoveryComplete = adapterDiscoveryComplete,
    restoredFromSavedPreference = restoredFromSavedPreference,
    activeTransportId = activeTransportId,
    selectedCandidate = selectedCandidate,
    selectionRefreshSerial = selectionRefreshSerial
)
