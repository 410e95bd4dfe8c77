/*
 * Runs registry discovery on the IO dispatcher, then publishes the resulting candidate list into
 * Compose state.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Discover candidates on [Dispatchers.IO] and write the result into [pickerCandidates].
 */
suspend fun loadPickerCandidates(
    registry: AdapterTransportRegistry,
    context: Context,
    pickerCandidates: MutableState<List<AdapterCandidate>>,
) {
    val candidates = withContext(Dispatchers.IO) {
        discoverCandidates(registry, context)
    }
    // This runs after withContext returns, so the state write happens on the caller's dispatcher
    // rather than on IO.
    pickerCandidates.value = candidates
}
