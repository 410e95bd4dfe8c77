package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/**
 * Unlike discoverPickerCandidates, this runs on the caller's dispatcher.
 */
internal suspend fun discoverCandidates(
    registry: AdapterTransportRegistry,
    appContext: Context,
): List<AdapterCandidate> = registry.discoverAll(appContext)
