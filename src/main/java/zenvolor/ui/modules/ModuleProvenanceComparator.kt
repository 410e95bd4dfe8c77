/*
 * Orders provenance strings by their position in PROVENANCE_ORDER.
 */
package zenvolor.ui.modules

class ModuleProvenanceComparator : Comparator<String> {
    // Provenances missing from PROVENANCE_ORDER sort last.
    override fun compare(a: String, b: String): Int {
        // Example: a at index 2 and b absent gives left 2 and right Int.MAX_VALUE, so a sorts
        // first; two absent values compare equal.
        val left = PROVENANCE_ORDER.indexOf(a).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val right = PROVENANCE_ORDER.indexOf(b).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return compareValues(left, right)
    }
}
