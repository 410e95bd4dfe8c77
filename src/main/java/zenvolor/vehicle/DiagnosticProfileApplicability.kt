@file:JvmName("VehicleDiagnosticEntryContractKt")

package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

fun isDiagnosticProfileApplicableToIdentity(
    profile: VehicleProfile,
    identity: VehicleIdentityState?,
): Boolean {
    // Generic profiles are always applicable because they claim no
    // vehicle-specific support.
    if (profile.profileId in setOf("generic_obd2", "generic_uds_can")) return true
    // The field value wins only when it is non-blank after trimming. Otherwise the detected make
    // is used, also trimmed.
    val make = identity?.makeField?.value?.trim().orEmpty().ifBlank {
        identity?.detectedMake?.trim().orEmpty()
    }
    // No make evidence yet: the profile is not rejected. This is not a
    // positive claim that a vehicle-specific profile matches.
    if (make.isBlank()) return true
    // Unlike make, a non-null field value is used here even when blank.
    val model = identity?.modelField?.value ?: identity?.detectedModel
    val year = identity?.yearField?.value ?: identity?.detectedYear
    val engine = identity?.engineField?.value ?: identity?.detectedEngine

    // A case-insensitive make match admits the profile whatever the model, year or engine.
    // Otherwise a support rule must match.
    return if (profile.make.equals(make, ignoreCase = true)) {
        true
    } else {
        profile.supportRules.any { rule ->
            rule.matches(make, model, year, engine)
        }
    }
}
