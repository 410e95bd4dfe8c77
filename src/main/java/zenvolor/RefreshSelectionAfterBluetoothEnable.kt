/*
 * Forwards its nine arguments by name, unchanged, to refreshSelection, where all the logic lives.
 * The Compose state holders come from the caller and are shared, so refreshSelection can update
 * them in place and the caller sees the changes.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry

/**
 * With an expression body, the return type is whatever refreshSelection returns. restoreSelection
 * forwards the same arguments the same way, so the two entry points behave alike until one of them
 * changes.
 */
suspend fun refreshSelectionAfterBluetoothEnable(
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
