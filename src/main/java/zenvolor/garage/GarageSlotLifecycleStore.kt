/*
 * Storage contract for garage slots that the lifecycle host drives; the host treats a null load as
 * an empty slot. It counts a mutation as successful only when the returned result is `Completed`.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission

interface GarageSlotLifecycleStore : GarageMutationStore {
    val activeSlotIndex: Int

    /**
     * Used by the non-suspending `activate` to test whether the target exists.
     */
    fun loadSlotSync(index: Int): GarageSlot?

    suspend fun loadSlot(index: Int): GarageSlot?

    suspend fun duplicateSlot(
        fromIndex: Int,
        toIndex: Int,
        admission: CommercialAdmission? = null,
    ): CommercialActionResult<Unit>

    suspend fun renameSlot(
        index: Int,
        name: String,
        admission: CommercialAdmission? = null,
    ): CommercialActionResult<Unit>

    suspend fun deleteSlot(
        index: Int,
        admission: CommercialAdmission? = null,
    ): CommercialActionResult<Unit>

    /**
     * A false result makes the host leave its active index unchanged.
     */
    fun activateStoredSlot(index: Int): Boolean

    fun captureSnapshot(existingVehicle: VehicleSnapshot? = null): GarageSnapshot
}
