/*
 * Validates slot indexes, applies commercial gating, delegates every slot change to the store, and
 * mirrors the active slot in a StateFlow. Each suspend action gets an admission, often from
 * `commercial.admit()` as a default argument, and treats a non-null `commercial.check` result as
 * refusal. It reports success only when the store returns `Completed`. `_activeSlotIndex` is read
 * from the store once at construction and afterwards changes only in `activate` and `delete`,
 * after the store accepts the activation.
 */
package zenvolor.garage

import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GarageSlotLifecycleHost(
    private val store: GarageSlotLifecycleStore,
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
) {
    private val commercial = GarageCommercialPolicy(gatekeeper)
    /**
     * Seeded once, so store-side activation done without this host is not reflected here.
     */
    private val _activeSlotIndex = MutableStateFlow(store.activeSlotIndex)
    val activeSlotIndex: StateFlow<Int> = _activeSlotIndex.asStateFlow()

    fun activate(index: Int): Boolean {
        if (!index.isGarageSlotIndex()) return false
        val targetExists = store.loadSlotSync(index) != null
        // Only an empty slot above 1 needs SAVABLE_PROFILES; for example, an empty slot 3 without
        // that feature gives false, while slot 1 or an existing slot does not need it.
        if (!targetExists && index > 1 && !gatekeeper.isAllowed(ZenvoLorFeature.SAVABLE_PROFILES)) return false
        if (!store.activateStoredSlot(index)) return false
        _activeSlotIndex.value = index
        return true
    }

    suspend fun rename(
        index: Int,
        name: String,
        admission: CommercialAdmission? = commercial.admit(),
    ): Boolean {
        if (!index.isGarageSlotIndex() || commercial.check(admission) != null) return false
        val trimmed = name.trim()
        // A blank name such as "   " becomes the index's default name.
        val displayName = trimmed.ifBlank { defaultGarageSlotName(index) }
        return store.renameSlot(index, displayName, admission) is CommercialActionResult.Completed
    }

    suspend fun duplicate(
        fromIndex: Int,
        toIndex: Int,
        admission: CommercialAdmission? = commercial.admit(),
    ): Boolean {
        if (!fromIndex.isGarageSlotIndex() || !toIndex.isGarageSlotIndex() || commercial.check(admission) != null) return false
        return store.duplicateSlot(fromIndex, toIndex, admission) is CommercialActionResult.Completed
    }

    suspend fun saveCurrentConfig(
        index: Int,
        admission: CommercialAdmission? = null,
    ): Boolean {
        if (!index.isGarageSlotIndex()) return false
        // Slots above 1 need a commercial admission, checked again after each step.
        val admissionToReuse = if (index > 1) {
            // A caller's admission is reused through every check and the save; otherwise a fresh
            // one is admitted.
            admission ?: commercial.admit()
        } else {
            null
        }
        if (index > 1 && commercial.check(admissionToReuse) != null) return false
        val existingSlot = store.loadSlot(index)
        if (index > 1 && commercial.check(admissionToReuse) != null) return false
        // Null when the slot is empty or its snapshot JSON gives no snapshot, so the capture
        // starts without a prior vehicle.
        val vehicle = existingSlot?.snapshot()?.vehicle
        val snapshot = store.captureSnapshot(existingVehicle = vehicle)
        if (index > 1 && commercial.check(admissionToReuse) != null) return false
        // Overwriting keeps the existing name; only an empty slot gets the default.
        val name = existingSlot?.name ?: defaultGarageSlotName(index)
        return store.saveSlot(index, name, snapshot, admissionToReuse) is CommercialActionResult.Completed
    }

    suspend fun delete(
        index: Int,
        admission: CommercialAdmission? = commercial.admit(),
    ): Boolean {
        if (!index.isGarageSlotIndex() || commercial.check(admission) != null) return false
        // Read before deletion, since the fallback depends on what was active beforehand.
        val deletingActiveSlot = _activeSlotIndex.value == index
        val result = store.deleteSlot(index, admission)
        if (result !is CommercialActionResult.Completed) return false
        if (deletingActiveSlot) {
            // If slot 1 cannot be activated, this returns false although the deletion already
            // completed, and the flow keeps the deleted index.
            if (!store.activateStoredSlot(1)) return false
            _activeSlotIndex.value = 1
        }
        return true
    }
}
