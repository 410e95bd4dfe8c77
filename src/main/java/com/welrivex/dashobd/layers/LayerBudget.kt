/*
 * Validated millisecond budget for a layer: a positive minimum, a preferred time at least that
 * large, and a non-negative restoration reserve.
 */
package com.welrivex.dashobd.layers

data class LayerBudget(
    val minimumMs: Long,
    val preferredMs: Long,
    val restorationReserveMs: Long
) {
    init {
        require(minimumMs > 0) { "Layer minimum budget must be positive." }
        require(preferredMs >= minimumMs) {
            "Layer preferred budget must cover its minimum."
        }
        require(restorationReserveMs >= 0) {
            "Layer restoration reserve must not be negative."
        }
    }

    /**
     * For example, a minimum of 200 plus a reserve of 50 gives 250.
     */
    val minimumWithRestorationMs: Long
        get() = minimumMs + restorationReserveMs
}
