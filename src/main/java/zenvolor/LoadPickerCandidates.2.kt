package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPickerCandidates(
    registry: AdapterTransportRegistry,
    appContext: Context?,
    pickerCandidates: MutableState<List<AdapterCandidate>>
) {
    // Discovery runs on the IO dispatcher; the result is published to the picker state.
    pickerCandidates.value = withContext(Dispatchers.IO) {
        // appContext must be non-null here. A null throws NullPointerException before the
        // assignment, so pickerCandidates keeps its previous value.
        discoverAdapters(registry, appContext!!)
    }
}
