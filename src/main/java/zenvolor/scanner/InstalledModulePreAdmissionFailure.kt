/*
 * Names four ways a request can fail before admission, and since the interface is sealed, a `when`
 * over it can cover every case without an else branch.
 */
package zenvolor.scanner

import zenvolor.entitlement.CommercialActionResult

sealed interface InstalledModulePreAdmissionFailure {
    /**
     * Typed with Nothing, so the wrapped result can carry no success value.
     */
    data class CommercialDenied(
        val result: CommercialActionResult<Nothing>,
    ) : InstalledModulePreAdmissionFailure

    data object CancelledBeforeAdmission : InstalledModulePreAdmissionFailure

    data class GenerationMismatch(
        val requestedGeneration: Long,
        val authoritativeGeneration: Long,
    ) : InstalledModulePreAdmissionFailure

    data object MissingPhysicalGeneration : InstalledModulePreAdmissionFailure
}
