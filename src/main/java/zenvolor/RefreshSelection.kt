/*
 * Runs discovery off the main thread, then publishes the sorted candidates, marks discovery
 * complete, applies any saved transport id and reselects the saved adapter if it is still present.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry

/**
 * Rediscovers adapters and restores the saved selection among them. Each call takes a new serial;
 * a call overtaken by a later one publishes nothing.
 */
suspend fun refreshSelection(
    selectionStore: AdapterSelectionStore,
    registry: AdapterTransportRegistry,
    context: Context,
    detectedCandidates: MutableState<List<AdapterCandidate>>,
    adapterDiscoveryComplete: MutableState<Boolean>,
    restoredFromSavedPreference: MutableState<Boolean>,
    activeTransportId: MutableState<String>,
    selectedCandidate: MutableState<AdapterCandidate?>,
    selectionRefreshSerial: MutableIntState,
) {
    // The serial is claimed before the suspend point, so a later call can overtake it: this call
    // takes 3, a later one takes 4.
    val serial = selectionRefreshSerial.intValue + 1
    selectionRefreshSerial.intValue = serial
    val candidates = withContext(Dispatchers.IO) { registry.discoverAll(context) }
    // A stale call stops here, before touching any state, so older discovery results never
    // overwrite newer ones.
    if (selectionRefreshSerial.intValue != serial) return
    val saved = selectionStore.load()
    detectedCandidates.value = sortedPickerCandidates(candidates, saved)
    adapterDiscoveryComplete.value = true
    selectionStore.loadTransportId()?.let { activeTransportId.value = it }
    val match = saved?.let { s ->
        candidates.firstOrNull { it.transportId == s.transportId && it.identifier == s.identifier }
    }
    // With no saved selection or no matching candidate, the current selection and the restored
    // flag are left unchanged.
    if (match != null) {
        selectedCandidate.value = match
        restoredFromSavedPreference.value = true
    }
}
