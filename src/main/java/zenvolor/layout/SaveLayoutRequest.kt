package zenvolor.layout

/**
 * Sealed, so an exhaustive when over requests must handle all three kinds.
 */
sealed class SaveLayoutRequest {
    /** Copy the current layout as JSON. */
    object CopyJson : SaveLayoutRequest()

    /** Save the current layout as a JSON file. */
    object SaveAsJson : SaveLayoutRequest()

    /**
     * Persist the current UI layout into a custom slot.
     *
     * @param slot Which custom slot to save into.
     */
    data class ToCustomSlot(val slot: CustomLayoutSlotName) : SaveLayoutRequest()
}
