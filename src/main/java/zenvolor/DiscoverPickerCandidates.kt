/*
 * Fills the adapter picker's Compose state with every candidate the transport registry discovers,
 * running discovery off the main thread.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun discoverPickerCandidates(
    registry: AdapterTransportRegistry,
    appContext: Context,
    pickerCandidates: MutableState<List<AdapterCandidate>>,
) {
    // The state is assigned only after discovery returns, so the previous list stays visible until
    // then.
    pickerCandidates.value = withContext(Dispatchers.IO) {
        registry.discoverAll(appContext)
    }
}
