package zenvolor.layout

/**
 * Only Saved carries the layout, and Blocked reports a refusal as text rather than an exception.
 */
sealed class SaveLayoutResult {
    /** Successfully saved the current layout into a custom slot. */
    data class Saved(val slot: CustomLayoutSlotName, val layout: DashboardLayout) : SaveLayoutResult()

    /** Exported the layout to a JSON file; includes the file path. */
    data class JsonSaved(val path: String) : SaveLayoutResult()

    /** Layout copied as JSON. */
    object JsonCopied : SaveLayoutResult()

    /** Save was blocked; [reason] describes why. */
    data class Blocked(val reason: String) : SaveLayoutResult()
}
