/*
 * Storage that the save host reads slots from and writes through. By default, saveConnectedSlot
 * rechecks the request's freshness and returns a STALE_ACTION rejection without writing if that
 * check fails; otherwise it delegates to saveSlot with the request's admission.
 */
package zenvolor.garage

import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult

interface ConnectedVehicleGarageSaveStore : GarageMutationStore {
    suspend fun getAllSlots(): List<GarageSlot>
    suspend fun loadSlot(index: Int): GarageSlot?
    fun captureConnectedVehicleSnapshot(): GarageSnapshot

    suspend fun saveConnectedSlot(
        index: Int,
        name: String,
        snapshot: GarageSnapshot,
        request: ConnectedGarageSaveRequest,
    ): CommercialActionResult<Unit> {
        if (!request.isCurrent()) return CommercialActionResult.Rejected(CommercialActionRejection.STALE_ACTION)
        return saveSlot(index, name, snapshot, request.admission)
    }
}
