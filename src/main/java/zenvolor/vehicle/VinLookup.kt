package zenvolor.vehicle

/** Outcome of looking up stored profiles by VIN. */
sealed interface VinLookup {
    /**
     * None means no profile matched. Unique carries the one matching profile.
     */
    object None : VinLookup
    data class Unique(val profile: StoredVehicleProfile) : VinLookup
    /** More than one live profile matches. */
    data class Conflict(val liveMatches: List<VehicleProfileId>) : VinLookup
}
