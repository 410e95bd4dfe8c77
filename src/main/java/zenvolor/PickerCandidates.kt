/*
 * Scans for adapter candidates off the main thread and publishes the list to Compose state.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableState

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads adapter candidates on the IO dispatcher and updates the picker-candidate state.
 */
internal suspend fun loadPickerCandidates(
    registry: AdapterTransportRegistry,
    appContext: Context,
    pickerCandidates: MutableState<List<AdapterCandidate>>,
) {
    val candidates = withContext(Dispatchers.IO) {
        // The scan runs on the IO dispatcher because it may block.
        scanAdapterCandidates(registry, appContext)
    }
    // The whole list is replaced, so stale candidates are dropped.
    pickerCandidates.value = candidates
}
