/*
 * Holds a planned fallback for one PID command: its generation, availability, attempt count and
 * optional OEM signal mapping state.
 */
package zenvolor.obd

/**
 * The five leading fields are required; mapping fields default to null, and ownershipDecision
 * defaults to NOT_YET_MAPPED.
 */
data class PidOemFallbackPlan(
    val command: PidCommand,
    val generation: Long,
    val availability: String,
    val newlyPlanned: Boolean,
    val attemptNumber: Int,
    val signalId: NormalizedSignalId? = null,
    val genericIdentity: GenericSignalIdentity? = null,
    val activeOwner: OemSignalIdentity? = null,
    val ownershipDecision: OemSignalOwnershipDecision = OemSignalOwnershipDecision.NOT_YET_MAPPED,
    val verifiedBinding: VerifiedOemSignalBinding? = null
)
