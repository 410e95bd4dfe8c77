package zenvolor.storage

/**
 * Export payload for profile JSON export/import.
 *
 * @param version Schema version.
 * @param profileId Stable identifier of the exported profile.
 * @param profileName Human-readable profile label.
 * @param vehicleCategoryName Name of the vehicle category at export time,
 *                            or null when unknown.
 * @param layoutTypeName Name of the layout type active at export time.
 * @param customSlotSignals Per-category map of signal id strings
 *                          (index order matches slotIndex).
 * @param exportedAt Epoch-millisecond timestamp written at export time.
 */
public data class ProfileExportData(
    public val version: Int = 1,
    public val profileId: String,
    public val profileName: String,
    public val vehicleCategoryName: String?,
    public val layoutTypeName: String,
    public val customSlotSignals: Map<String, List<String>>,
    public val exportedAt: Long,
)
