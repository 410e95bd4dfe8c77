/*
 * Orders picker candidates: the saved selection first, then confidence, registry transport order,
 * then display name.
 */
package zenvolor

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.SavedAdapterSelection

/**
 * Computed once, at file load, from the default registry's transport ids.
 */
private val transportSortOrder: List<String> = AdapterTransportRegistry.default.transports.map { it.id }

/**
 * A match needs both transport id and identifier; lower confidence ordinals come first;
 * unregistered transports sort last.
 */
internal fun sortedPickerCandidates(
    candidates: List<AdapterCandidate>,
    savedSelection: SavedAdapterSelection?
): List<AdapterCandidate> = candidates.sortedWith(
    compareByDescending<AdapterCandidate> { savedSelection != null && it.transportId == savedSelection.transportId && it.identifier == savedSelection.identifier }
        .thenBy { it.confidence.ordinal }
        .thenBy { transportSortOrder.indexOf(it.transportId).let { index -> if (index < 0) Int.MAX_VALUE else index } }
        .thenBy { it.displayName }
)
