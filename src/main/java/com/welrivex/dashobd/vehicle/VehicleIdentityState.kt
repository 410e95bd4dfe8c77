/*
 * Holds one vehicle's identity as detected values, each paired with a source, plus a manual
 * override and a selected profile, and turns each attribute into a DetectedVehicleField on every
 * read. For year, make, model, trim and engine, the getters let a non-null, non-blank override
 * value win over detection. VIN, transmission and profile come only from detection or the profile.
 * The platform getter reads the override-aware make, model and year. Two private helpers build
 * each field and turn a null value or an UNAVAILABLE source into an unavailable field.
 */
package com.welrivex.dashobd.vehicle

data class VehicleIdentityState(
    val vin: String?,
    val vinSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedYear: Int?,
    val detectedYearSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedMake: String?,
    val detectedMakeSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedModel: String? = null,
    val detectedModelSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedTrim: String? = null,
    val detectedTrimSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedPlatform: String? = null,
    val platformProvenance: VehiclePlatformProvenance? = null,
    val platformEvidenceId: String? = null,
    val detectedEngine: String? = null,
    val detectedEngineSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val detectedTransmission: String? = null,
    val detectedTransmissionSource: VehicleFieldSource = VehicleFieldSource.UNAVAILABLE,
    val selectedProfile: VehicleProfile?,
    val override: VehicleOverride = VehicleOverride(),
    val provenance: VehicleIdentityProvenance = VehicleIdentityProvenance.Unresolved,
    val applicability: VehicleApplicability = VehicleApplicability.Unresolved
) {
    /**
     * Only reads override.isSet; a field getter can still show a detected value where the override
     * leaves that field null or blank.
     */
    val isManualOverride: Boolean
        get() = override.isSet

    val vinField: DetectedVehicleField<String>
        get() = detectedField(vin, vinSource)

    /**
     * The year override is an Int, so there is no blank check: override.year 2015 beats
     * detectedYear 2018.
     */
    val yearField: DetectedVehicleField<Int>
        get() = manualOrDetectedField(override.year, detectedYear, detectedYearSource)

    /**
     * A blank override make such as "  " counts as absent, so the detected make shows; unlike
     * model and trim, detectedMake itself is not blank-filtered.
     */
    val makeField: DetectedVehicleField<String>
        get() = manualOrDetectedField(
            override.make?.takeIf { it.isNotBlank() },
            detectedMake,
            detectedMakeSource
        )

    val modelField: DetectedVehicleField<String>
        get() = manualOrDetectedField(
            override.model?.takeIf { it.isNotBlank() },
            detectedModel?.takeIf { it.isNotBlank() },
            detectedModelSource
        )

    val trimField: DetectedVehicleField<String>
        get() = manualOrDetectedField(
            override.trim?.takeIf { it.isNotBlank() },
            detectedTrim?.takeIf { it.isNotBlank() },
            detectedTrimSource
        )

    // The platform is only reported when it is backed by owned vehicle evidence.
    val platformField: DetectedVehicleField<String>
        get() = if (
            platformProvenance == null ||
            !VehiclePlatformResolver.containsOwnedEvidence(
                makeField.value,
                modelField.value,
                yearField.value,
                detectedPlatform,
                platformEvidenceId
            )
        ) {
            // Reached when there is no provenance or the resolver rejects the evidence for the
            // resolved make, model and year, so a manual make change can hide a detected platform.
            DetectedVehicleField.unavailable()
        } else {
            // The field is always stamped OWNED_VEHICLE_EVIDENCE, and a blank platform still ends
            // up unavailable through detectedField.
            detectedField(
                value = detectedPlatform?.takeIf { it.isNotBlank() },
                source = VehicleFieldSource.OWNED_VEHICLE_EVIDENCE
            )
        }

    val engineField: DetectedVehicleField<String>
        get() = manualOrDetectedField(
            override.engine?.takeIf { it.isNotBlank() },
            detectedEngine?.takeIf { it.isNotBlank() },
            detectedEngineSource
        )

    /**
     * Transmission ignores the override and comes only from detection.
     */
    val transmissionField: DetectedVehicleField<String>
        get() = detectedField(
            value = detectedTransmission?.takeIf { it.isNotBlank() },
            source = detectedTransmissionSource
        )

    /**
     * A null selectedProfile gives a null value here, and so an unavailable field.
     */
    val profileField: DetectedVehicleField<String>
        get() = detectedField(
            value = selectedProfile?.displayName,
            source = VehicleFieldSource.LOCAL_PROFILE
        )
}

private fun <T : Any> detectedField(
    value: T?,
    source: VehicleFieldSource
): DetectedVehicleField<T> {
    // Both checks keep a field from ever being DETECTED with an UNAVAILABLE source.
    if (value == null || source == VehicleFieldSource.UNAVAILABLE) {
        return DetectedVehicleField.unavailable()
    }
    return DetectedVehicleField(value, VehicleFieldStatus.DETECTED, source)
}

// A manual value always wins over a detected one.
private fun <T : Any> manualOrDetectedField(
    manualValue: T?,
    detectedValue: T?,
    detectedSource: VehicleFieldSource
): DetectedVehicleField<T> {
    return when {
        manualValue != null -> DetectedVehicleField(
            value = manualValue,
            status = VehicleFieldStatus.MANUAL,
            source = VehicleFieldSource.MANUAL_OVERRIDE
        )
        // A detected value whose source is UNAVAILABLE falls through to unavailable, the same as
        // in detectedField.
        detectedValue != null && detectedSource != VehicleFieldSource.UNAVAILABLE -> DetectedVehicleField(
            value = detectedValue,
            status = VehicleFieldStatus.DETECTED,
            source = detectedSource
        )
        else -> DetectedVehicleField.unavailable()
    }
}
