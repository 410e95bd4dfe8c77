/*
 * Maps each feature to the lowest tier that unlocks it and defines tier inclusion: FREE covers
 * only FREE, PLUS covers FREE and PLUS, and LIVE covers all three.
 */
package zenvolor.entitlement

/**
 * Minimum tier each feature requires.
 */
val ZenvoLorFeature.requiredTier: ZenvoLorTier
    get() = when (this) {
        ZenvoLorFeature.ENGINE_EMISSIONS_CODES,
        ZenvoLorFeature.ENGINE_EMISSIONS_LIVE_DATA,
        ZenvoLorFeature.DEFAULT_DASHBOARDS,
        ZenvoLorFeature.MANUAL_SENSOR_OVERRIDE_BASIC,
        ZenvoLorFeature.UNDO_RESTORE -> ZenvoLorTier.FREE

        ZenvoLorFeature.CUSTOM_THEMES,
        ZenvoLorFeature.CUSTOM_LAYOUTS,
        ZenvoLorFeature.SAVABLE_PROFILES,
        ZenvoLorFeature.JSON_IMPORT_EXPORT,
        ZenvoLorFeature.EXPERT_MODE,
        ZenvoLorFeature.ADVANCED_MODULE_READING,
        ZenvoLorFeature.MINOR_RECENT_DRIVE_DATALOGGING -> ZenvoLorTier.PLUS

        ZenvoLorFeature.LONG_TERM_LOGGING,
        ZenvoLorFeature.RECURRING_ISSUE_TRACKING,
        ZenvoLorFeature.LIKELY_FIX_RECOMMENDATIONS,
        ZenvoLorFeature.SUPPORTING_DATA_REPORTS -> ZenvoLorTier.LIVE
    }

/**
 * For example, PLUS includes EXPERT_MODE (PLUS) and UNDO_RESTORE (FREE) but not LONG_TERM_LOGGING
 * (LIVE). The when is exhaustive over the enum, so a new tier needs a branch here.
 */
infix fun ZenvoLorTier.includes(requiredTier: ZenvoLorTier): Boolean = when (this) {
    ZenvoLorTier.FREE -> requiredTier == ZenvoLorTier.FREE
    ZenvoLorTier.PLUS -> requiredTier != ZenvoLorTier.LIVE
    ZenvoLorTier.LIVE -> true
}
