/*
 * Picks the diagnostic vehicle profile for a session or a modules view, along with the identity
 * evidence behind that choice. resolveVehicleProfileForSession returns an explicit profile
 * directly. Otherwise it loads the packaged profiles, the user override and the VIN, decodes the
 * VIN, derives a platform, picks the best applicable profile, and labels the outcome Resolved,
 * GenericFallback or Unavailable. resolveModulesVehicleProfile first reuses a non-generic profile
 * it already has, then runs the session resolver against the live VIN, and finally falls back to
 * the repository's generic profile. specificProfileOrNull excludes the generic IDs, so those
 * profiles never count as a specific match.
 */
package com.welrivex.dashobd.diagnostics

import android.content.Context
import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.packageddata.PackagedDataIssue
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.vehicle.VehicleApplicability
import com.welrivex.dashobd.vehicle.VehicleFieldSource
import com.welrivex.dashobd.vehicle.VehicleIdentityProvenance
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehiclePlatformResolver
import com.welrivex.dashobd.vehicle.VehicleProfile
import com.welrivex.dashobd.vehicle.VehicleProfileRepository
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import com.welrivex.dashobd.vehicle.resolvedYearOrNull
import zenvolor.vehicle.VehicleIdentityDecision
import zenvolor.vehicle.isDiagnosticProfileApplicableToIdentity
import java.util.Locale

internal suspend fun resolveVehicleProfileForSession(
    context: Context,
    explicitProfile: VehicleProfile?,
    readVin: suspend () -> String?,
    profileRepository: VehicleProfileRepository = VehicleProfileRepository(context),
): ResolvedVehicleProfile {
    // An explicit profile short-circuits everything: the repository is not loaded, readVin is
    // never called, and the identity stays null.
    if (explicitProfile != null) {
        val resolution = VehicleProfileResolution.Resolved(
            profile = explicitProfile,
            source = ProfileResolutionSource.ExplicitUserSelection,
        )
        return ResolvedVehicleProfile(
            profile = explicitProfile,
            identity = null,
            profileResolution = resolution,
        )
    }

    val load = profileRepository.loadAll()
    val override = loadVehicleOverride(context)
    // A throwing VIN reader is treated the same as no VIN, so resolution carries on using only the
    // override.
    val vin = runCatching { readVin() }.getOrNull()
    // Complete loads carry no issues, while Partial and Failed pass theirs into every resolution
    // built below.
    val issues = when (load) {
        is PackagedDataLoadResult.Complete -> emptyList<PackagedDataIssue>()
        is PackagedDataLoadResult.Partial -> load.issues
        is PackagedDataLoadResult.Failed -> load.issues
    }
    // Locale.ROOT keeps uppercasing independent of the device locale, and a VIN that fails
    // VinParser.isValid is handled as absent.
    val normalizedVin = vin?.trim()?.uppercase(Locale.ROOT)
        ?.takeIf(VinParser::isValid)
    val decodeResult = normalizedVin?.let { runCatching { VinDecoder.decode(it) }.getOrNull() }
    // With no override and no valid VIN there is nothing to match on, so no identity is built.
    if (!override.isSet && decodeResult == null && normalizedVin == null) {
        return ResolvedVehicleProfile(
            profile = null,
            identity = null,
            profileResolution = VehicleProfileResolution.Unavailable(issues),
        )
    }
    // A successful decode outranks the override. A valid VIN that fails to decode, with no
    // override set, gives Unresolved.
    val identityProvenance = when {
        decodeResult != null -> VehicleIdentityProvenance.ConfirmedByVin
        override.isSet -> VehicleIdentityProvenance.UserSupplied
        else -> VehicleIdentityProvenance.Unresolved
    }
    // vinSource is MODE_09_VIN for any valid VIN, even one that did not decode. Year and make are
    // marked VIN_DECODER only when the decoder actually produced them.
    val identityBase = VehicleIdentityState(
        vin = normalizedVin,
        vinSource = if (normalizedVin != null) VehicleFieldSource.MODE_09_VIN else VehicleFieldSource.UNAVAILABLE,
        detectedYear = decodeResult?.modelYearResolution?.resolvedYearOrNull(),
        detectedYearSource = if (decodeResult?.modelYearResolution?.resolvedYearOrNull() != null) {
            VehicleFieldSource.VIN_DECODER
        } else {
            VehicleFieldSource.UNAVAILABLE
        },
        detectedMake = decodeResult?.make,
        detectedMakeSource = if (decodeResult?.make != null) VehicleFieldSource.VIN_DECODER else VehicleFieldSource.UNAVAILABLE,
        selectedProfile = null,
        override = override,
        provenance = identityProvenance,
    )
    // What the VIN decodes wins; the fields it leaves empty come from the merged fields (including
    // user overrides).
    val fallbackYear = identityBase.detectedYear ?: identityBase.yearField.value
    val fallbackMake = identityBase.detectedMake ?: identityBase.makeField.value
    val fallbackModel = identityBase.detectedModel ?: identityBase.modelField.value
    val fallbackEngine = identityBase.detectedEngine ?: identityBase.engineField.value
    // The platform lookup uses make, model and year but not the engine, and a null match leaves
    // all three platform fields null.
    val identityMatch = VehiclePlatformResolver.resolve(
        make = fallbackMake,
        model = fallbackModel,
        modelYear = fallbackYear,
    )
    val partialIdentity = identityBase.copy(
        detectedPlatform = identityMatch?.platform,
        platformProvenance = identityMatch?.provenance,
        platformEvidenceId = identityMatch?.evidenceId,
    )
    // The best match is kept only if it applies to the identity, which now carries the platform;
    // otherwise the repository's generic profile is used.
    val built = profileRepository.findBestMatch(
        make = fallbackMake,
        model = fallbackModel,
        year = fallbackYear,
        engineCode = fallbackEngine,
    ).takeIf { isDiagnosticProfileApplicableToIdentity(it, partialIdentity) }
        ?: profileRepository.genericProfile
    val specificProfile = built.specificProfileOrNull()
    // Despite its name, generic holds built unchanged, specific or not. It becomes both the
    // returned profile and the identity's selectedProfile.
    val generic = built
    // Order matters here. A Failed load is Unavailable even when a specific profile matched. A
    // specific match gets source Vin only if decoding succeeded; otherwise it gets UserSupplied.
    val resolution = when {
        load is PackagedDataLoadResult.Failed -> VehicleProfileResolution.Unavailable(issues)
        specificProfile != null -> VehicleProfileResolution.Resolved(
            profile = specificProfile,
            source = if (decodeResult != null) ProfileResolutionSource.Vin else ProfileResolutionSource.UserSupplied,
            issues = issues,
        )
        // Degraded data that holds no specific profile at all cannot justify a generic fallback.
        issues.isNotEmpty() && load is PackagedDataLoadResult.Partial &&
            load.value.none { candidate -> candidate.specificProfileOrNull() != null } ->
            VehicleProfileResolution.Unavailable(issues)
        else -> VehicleProfileResolution.GenericFallback(
            profile = generic,
            reason = if (issues.isEmpty()) {
                // NoMatchingProfile applies only to a clean load; any issue on a Partial load that
                // still has specific candidates gives ProfileDataDegraded.
                ProfileGenericFallbackReason.NoMatchingProfile
            } else {
                ProfileGenericFallbackReason.ProfileDataDegraded
            },
            issues = issues,
        )
    }

    // A platform means Resolved, and any single known field means Partial. For example, an
    // override supplying only a make, with no platform match, gives Partial.
    val applicability = when {
        partialIdentity.platformField.value != null -> VehicleApplicability.Resolved
        listOfNotNull(
            partialIdentity.vinField.value,
            partialIdentity.yearField.value,
            partialIdentity.makeField.value,
            partialIdentity.modelField.value,
            partialIdentity.trimField.value,
            partialIdentity.engineField.value,
            partialIdentity.transmissionField.value,
        ).isNotEmpty() -> VehicleApplicability.Partial
        else -> VehicleApplicability.Unresolved
    }

    val finalIdentity = partialIdentity.copy(
        selectedProfile = generic,
        applicability = applicability,
    )
    return ResolvedVehicleProfile(
        profile = generic,
        identity = finalIdentity,
        profileResolution = resolution,
    )
}

/**
 * Priority order is the active session profile, then the identity's selected profile, then a fresh
 * live resolution, and finally generic.
 */
internal suspend fun resolveModulesVehicleProfile(
    context: Context,
    activeSessionProfile: VehicleProfile?,
    vehicleIdentity: VehicleIdentityState?,
    liveIdentityDecision: VehicleIdentityDecision = VehicleIdentityDecision.Blocked("No live identity decision"),
    liveVin: String? = null,
    profileRepository: VehicleProfileRepository = VehicleProfileRepository(context),
): ResolvedVehicleProfile {
    // A generic session profile is skipped here, so a generic choice never blocks a more specific
    // resolution.
    activeSessionProfile.specificProfileOrNull()?.let { active ->
        return ResolvedVehicleProfile(
            profile = active,
            identity = vehicleIdentity,
            profileResolution = VehicleProfileResolution.Resolved(
                profile = active,
                source = ProfileResolutionSource.ExplicitUserSelection,
            ),
        )
    }

    vehicleIdentity?.selectedProfile.specificProfileOrNull()?.let { identityProfile ->
        return ResolvedVehicleProfile(
            profile = identityProfile,
            identity = vehicleIdentity,
            profileResolution = VehicleProfileResolution.Resolved(
                profile = identityProfile,
                source = ProfileResolutionSource.ExplicitUserSelection,
            ),
        )
    }

    // The live path always ignores explicit profiles. With liveVin left null, matching rests only
    // on the stored override.
    val liveResolved = resolveVehicleProfileForSession(
        context = context,
        explicitProfile = null,
        readVin = { liveVin },
        profileRepository = profileRepository,
    )
    // The live identity and resolution are kept; only the profile is narrowed to the specific one.
    liveResolved.profile.specificProfileOrNull()?.let { activeProfile ->
        return liveResolved.copy(profile = activeProfile)
    }

    val generic = profileRepository.genericProfile
    // The live identity is preferred over the caller's, and both get generic as selectedProfile.
    // The result is null when neither exists.
    val fallbackIdentity = liveResolved.identity
        ?.copy(selectedProfile = generic)
        ?: vehicleIdentity
            ?.copy(selectedProfile = generic)
    // The live resolution is passed through as is, so it can report Unavailable while a generic
    // profile is still returned.
    return ResolvedVehicleProfile(
        profile = generic,
        identity = fallbackIdentity,
        profileResolution = liveResolved.profileResolution,
    )
}

/**
 * Profiles with these IDs are treated as generic fallbacks, never as specific matches.
 */
private val genericProfileIds = setOf("generic_obd2", "generic_uds_can")

// Returns the profile only when it is not one of the generic fallback profiles.
private fun VehicleProfile?.specificProfileOrNull(): VehicleProfile? =
    this?.takeUnless { it.profileId in genericProfileIds }
