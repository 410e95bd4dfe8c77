/*
 * Pairs a position index with a signal; the label defaults to the signal name reformatted, e.g.
 * FUEL_RATE becomes Fuel rate.
 */
package zenvolor.layout

import zenvolor.domain.NormalizedSignal

data class LayoutSlot(
    val index: Int,
    val signal: NormalizedSignal,
    val label: String = signal.name
        .replace("_", " ")
        .lowercase()
        .replaceFirstChar { it.uppercase() },
)
