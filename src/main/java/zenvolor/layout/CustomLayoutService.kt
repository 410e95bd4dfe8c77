package zenvolor.layout

import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper

/**
 * Manages user-defined custom layout presets (entitled to ZenvoLor Plus).
 *
 * Saving a custom layout requires [ZenvoLorFeature.CUSTOM_LAYOUTS].
 */
class CustomLayoutService(
    private val layoutRepository: LayoutRepository,
    private val gatekeeper: FeatureGatekeeper,
) {

    /**
     * Saves [layout] to the specified [slot].
     * Replaces any existing layout in that slot.
     */
    fun saveToSlot(slot: CustomLayoutSlotName, layout: DashboardLayout): SaveLayoutResult {
        // Checked before building the stored copy. The repository gates again, and its Blocked
        // result maps to the same message below.
        if (!gatekeeper.isAllowed(ZenvoLorFeature.CUSTOM_LAYOUTS)) {
            return SaveLayoutResult.Blocked(reason = "Custom layouts require ZenvoLor Plus.")
        }
        // The slot's type and label override the caller's, so the slot's layout type is the key
        // that stored layouts are matched by in the reads below.
        val storedLayout = layout.copy(
            type = slot.layoutType,
            name = slot.displayLabel,
            isDefault = false,
            isSavable = true,
        )
        return when (val result = layoutRepository.saveCustomLayout(storedLayout)) {
            is CommercialActionResult.Completed -> {
                SaveLayoutResult.Saved(slot = slot, layout = storedLayout)
            }
            is CommercialActionResult.Blocked -> {
                SaveLayoutResult.Blocked(reason = "Custom layouts require ZenvoLor Plus.")
            }
            is CommercialActionResult.Rejected -> {
                // A rejection is also reported as Blocked, so callers can tell it apart only by
                // its message.
                SaveLayoutResult.Blocked(reason = "Custom layout was not saved.")
            }
        }
    }

    /**
     * Returns the saved custom layouts indexed by slot. Slots with no saved layout
     * map to null.
     */
    fun getCustomSlots(): Map<CustomLayoutSlotName, DashboardLayout?> {
        // If several stored layouts share a type, associateBy keeps the last one.
        val saved = layoutRepository.getCustomLayouts().associateBy { it.type }
        // Every slot gets an entry, even when nothing is saved, so the map always has one key per
        // enum constant.
        return CustomLayoutSlotName.entries.associateWith { slot -> saved[slot.layoutType] }
    }

    /**
     * Returns true if [slot] has a saved custom layout.
     */
    fun isSlotOccupied(slot: CustomLayoutSlotName): Boolean =
        layoutRepository.getCustomLayouts().any { it.type == slot.layoutType }

    /**
     * Returns the saved custom layout for [slot], or null if the slot is empty.
     */
    fun loadSlot(slot: CustomLayoutSlotName): DashboardLayout? =
        layoutRepository.getCustomLayouts().find { it.type == slot.layoutType }
}
