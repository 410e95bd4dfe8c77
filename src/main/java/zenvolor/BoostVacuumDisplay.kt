package zenvolor

/**
 * A boost or vacuum display derived from the PID **010B** (intake manifold
 * absolute pressure) and **0133** (barometric pressure) live values.
 *
 * [name] is either `"Boost"` (manifold at or above ambient) or `"Vacuum"`
 * (manifold below ambient); [value] is the formatted magnitude of the pressure
 * difference and [unit] its unit label. See [deriveBoostVacuumDisplay].
 */
data class BoostVacuumDisplay(
    val name: String,
    val value: String,
    val unit: String,
)
