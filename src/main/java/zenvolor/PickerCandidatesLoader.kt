/*
 * Discovers adapter candidates on the IO dispatcher and publishes the list to a Compose
 * MutableState that the picker reads.
 */
package zenvolor

import android.content.Context

import androidx.compose.runtime.MutableState

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickerCandidatesLoader(
    private val registry: AdapterTransportRegistry,
    private val appContext: Context,
    private val pickerCandidates: MutableState<List<AdapterCandidate>>
) {
    suspend fun run() {
        // Discovery runs off the caller's dispatcher, and the state is written after withContext
        // returns, back on the calling context.
        val candidates = withContext(Dispatchers.IO) { discoverCandidates(registry, appContext) }
        pickerCandidates.value = candidates
    }
}
