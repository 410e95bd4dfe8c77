package zenvolor.bt

/**
 * Throws IllegalArgumentException only for "". Whitespace-only strings pass and are returned
 * unchanged.
 */
private fun String.requireNotEmpty(label: String): String {
    require(isNotEmpty()) { "$label must not be blank" }
    return this
}
