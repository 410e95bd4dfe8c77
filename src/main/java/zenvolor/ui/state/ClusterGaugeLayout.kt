/*
 * Enumerates gauge layout choices, each carrying a stored key and a display label, and maps stored
 * keys back to entries.
 */
package zenvolor.ui.state

enum class ClusterGaugeLayout(
    val key: String,
    val label: String
) {
    BALANCED("balanced", "Balanced"),
    PERFORMANCE("performance", "Performance"),
    ECONOMY("economy", "Economy");

    companion object {
        /**
         * Matches case-insensitively, so "Economy" finds ECONOMY; a null or unknown key falls back
         * to BALANCED.
         */
        fun fromKey(key: String?): ClusterGaugeLayout {
            return entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: BALANCED
        }
    }
}
