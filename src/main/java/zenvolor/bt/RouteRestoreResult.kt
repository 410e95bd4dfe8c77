/*
 * Models the outcome of a route restore: either a verified success with the requested and actual
 * routes, or a failure tagged with its stage.
 */
package zenvolor.bt

internal sealed interface RouteRestoreResult {
    data class RestoredAndVerified(
        val requestedRoute: String,
        val actualRoute: String,
        val promptObserved: Boolean,
        val recovered: Boolean = false
    ) : RouteRestoreResult

    data class Failed(
        val stage: RouteRestoreStage,
        val reason: String,
        val partialResponse: String? = null
    ) : RouteRestoreResult
}
