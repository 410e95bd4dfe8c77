/*
 * Contract for writing one garage slot from a snapshot, optionally under an admission that
 * defaults to null.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission

interface GarageMutationStore {
    suspend fun saveSlot(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        admission: CommercialAdmission? = null,
    ): CommercialActionResult<Unit>
}
