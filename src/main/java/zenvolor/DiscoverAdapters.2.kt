package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/**
 * Does no thread switching itself. loadPickerCandidates runs it on Dispatchers.IO.
 */
fun discoverAdapters(
    registry: AdapterTransportRegistry,
    context: Context
): List<AdapterCandidate> = registry.discoverAll(context)
