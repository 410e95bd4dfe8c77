/*
 * Result of re-reading a module: its remaining codes, or an invalid-read detail.
 */
package zenvolor.diagnostic

//  Module re-read.

sealed interface ModuleReread {
    data class Valid(val remainingCodes: List<String>) : ModuleReread
    data class Invalid(val detail: String) : ModuleReread
}
