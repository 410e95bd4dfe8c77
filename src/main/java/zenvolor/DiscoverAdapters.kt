package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/** 触发适配器发现。 Does no thread switching itself. loadPickerCandidates runs it on Dispatchers.IO. */
suspend fun discoverAdapters(
    registry: AdapterTransportRegistry,
    appContext: Context
): List<AdapterCandidate> = registry.discoverAll(appContext)
