package zenvolor.vehicle

/**
 * Audit record for a VIN identity integrity issue.
 *
 * Holds the conflicting profile ids involved and an optional resolution status
 * and resolution time.
 */
data class IdentityIntegrityEvent(
    val eventId: String,

    val origin: String,

    val reasonCode: String,

    val normalizedVin: String?,

    val garageSlotIndex: Int?,

    val newProfileId: String,

    val conflictingProfileIds: String,

    val createdAt: Long,

    val resolvedAt: Long? = null,

    val resolutionStatus: String? = null,
)
