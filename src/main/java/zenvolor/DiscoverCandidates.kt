package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/**
 * Discover pickable adapter candidates from every transport in the registry. Unlike
 * discoverPickerCandidates, this runs on the caller's dispatcher.
 */
suspend fun discoverCandidates(
    registry: AdapterTransportRegistry,
    context: Context,
): List<AdapterCandidate> = registry.discoverAll(context)
