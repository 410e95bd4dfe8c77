/*
 * Clearing ends as Cleared, or as Failed carrying remainingCodes.
 */
package zenvolor.obd

sealed interface Mode04ClearResult {
    data object Cleared : Mode04ClearResult

    data class Failed(val remainingCodes: List<String>) : Mode04ClearResult
}
