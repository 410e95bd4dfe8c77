package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/** 触发适配器发现。 */
suspend fun discoverAdapters(
    registry: AdapterTransportRegistry,
    appContext: Context
): List<AdapterCandidate> = registry.discoverAll(appContext)
