package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * Entrypoint admission. A candidate profile is admitted only when it applies
 * to the active identity; otherwise the generic profile is used.
 */
internal class VehicleDiagnosticEntryContract(
    private val genericProfile: VehicleProfile,
) {
    /**
     * All three entries currently apply the same admission rule.
     */
    fun modules(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): VehicleDiagnosticEntryContext = admit(identity, candidateProfile)

    fun preDrive(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): VehicleDiagnosticEntryContext = admit(identity, candidateProfile)

    fun postDrive(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): VehicleDiagnosticEntryContext = admit(identity, candidateProfile)

    /**
     * A null candidate or one that does not apply to the identity falls back to genericProfile.
     * The returned identity is always the one passed in.
     */
    private fun admit(
        identity: VehicleIdentityState?,
        candidateProfile: VehicleProfile?,
    ): VehicleDiagnosticEntryContext {
        // Absence of identity is not evidence of a wrong-vehicle profile.
        val admitted = candidateProfile?.takeIf {
            isDiagnosticProfileApplicableToIdentity(it, identity)
        } ?: genericProfile
        return VehicleDiagnosticEntryContext(identity = identity, profile = admitted)
    }
}
