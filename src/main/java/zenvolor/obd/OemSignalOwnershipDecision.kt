/*
 * Eight constants naming OEM signal ownership outcomes, with no data or behavior attached.
 */
package zenvolor.obd

enum class OemSignalOwnershipDecision {
    NOT_YET_MAPPED,
    OWNER_SELECTED,
    AMBIGUOUS_CANDIDATES,
    STALE_GENERATION,
    GENERIC_SOURCE_STILL_ELIGIBLE,
    MISSING_SOURCE_ATTRIBUTION,
    INVALID_CANDIDATE,
    UNSUPPORTED_GENERIC_SIGNAL
}
