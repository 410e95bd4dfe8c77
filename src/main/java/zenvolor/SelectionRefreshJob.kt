/*
 * Holds everything refreshSelection needs so that a coroutine can run it later through run(). The
 * job has no logic of its own. It passes the selection store, registry, context and six Compose
 * state holders straight through, handing over the holders themselves rather than their current
 * values.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterSelectionStore
import zenvolor.bt.AdapterTransportRegistry

internal class SelectionRefreshJob(
    private val store: AdapterSelectionStore,
    private val registry: AdapterTransportRegistry,
    private val appContext: Context,
    private val detectedCandidates: MutableState<List<AdapterCandidate>>,
    private val adapterDiscoveryComplete: MutableState<Boolean>,
    private val restoredFromSavedPreference: MutableState<Boolean>,
    private val activeTransportId: MutableState<String>,
    private val selectedCandidate: MutableState<AdapterCandidate?>,
    private val selectionRefreshSerial: MutableIntState
) {
    suspend fun run() {
        // Each named argument takes the field of the same meaning, and only two are renamed: store
        // becomes selectionStore, and appContext becomes context.
        refreshSelection(
            selectionStore = store,
            registry = registry,
            context = appContext,
            detectedCandidates = detectedCandidates,
            adapterDiscoveryComplete = adapterDiscoveryComplete,
            restoredFromSavedPreference = restoredFromSavedPreference,
            activeTransportId = activeTransportId,
            selectedCandidate = selectedCandidate,
            selectionRefreshSerial = selectionRefreshSerial
        )
    }
}
