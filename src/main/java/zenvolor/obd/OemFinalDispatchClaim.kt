package zenvolor.obd

/** Claim on one signal's final OEM dispatch for a given generation. */
data class OemFinalDispatchClaim(
    val signalId: NormalizedSignalId,
    val generation: Long,
    val genericIdentity: GenericSignalIdentity,
    val binding: VerifiedOemSignalBinding,
)
