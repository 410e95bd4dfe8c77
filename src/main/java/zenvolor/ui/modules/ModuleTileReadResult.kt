/*
 * Describes the outcome of a module tile read request: either Completed, or one Rejected case
 * naming why the read did not complete. Both interfaces are sealed, so a when over them can be
 * exhaustive.
 */
package zenvolor.ui.modules

import zenvolor.entitlement.CommercialActionResult

internal sealed interface ModuleTileReadResult {
    data object Completed : ModuleTileReadResult

    sealed interface Rejected : ModuleTileReadResult {
        data object MissingTileIdentity : Rejected
        data object InvalidTileIdentity : Rejected
        data object StaleTileIdentity : Rejected
        data class CommercialDenied(val result: CommercialActionResult<Nothing>) : Rejected
        data object UnsupportedTransport : Rejected
        data object NoManifestedReadOperation : Rejected
        data object UnsupportedManifestedReadOperation : Rejected
        data object UnsupportedPhysicalAddress : Rejected
        data object DispatchFailed : Rejected
        data class DiagnosticResponseFailed(
            val failures: List<ModuleTileReadFailure>,
        ) : Rejected {
            /**
             * Every instance of this case must list at least one failure; an empty list makes
             * require throw IllegalArgumentException when it is constructed.
             */
            init {
                require(failures.isNotEmpty()) {
                    "Diagnostic response failure must retain at least one cause."
                }
            }
        }
    }
}
