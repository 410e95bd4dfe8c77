/*
 * Represents exactly two outcomes: Approved, which carries a pack id and a coverage status, or
 * Blocked, which carries a reason.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.servicefunctions.CoverageStatus

sealed interface ModuleClearAuthorization {
    data class Approved(
        val packId: String,
        val coverage: CoverageStatus,
    ) : ModuleClearAuthorization

    data class Blocked(val reason: ModuleClearBlockReason) : ModuleClearAuthorization
}
