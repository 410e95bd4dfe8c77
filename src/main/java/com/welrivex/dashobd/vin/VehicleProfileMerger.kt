/*
 * Combines decoded vehicle data with a stored profile. arbitrate joins an offline patch and a vPIC
 * patch field by field into one patch, keeping the provenance of each field's winning side. apply
 * then folds that patch into a VehicleProfile and returns the merged profile with a list of
 * conflicts. In apply, manual values that differ from the patch are kept unless a resolution
 * accepts the incoming value; kept ones are reported as conflicts. Both functions compare
 * confidence through confidenceRank, and apply's per-field sources decide the profile's overall
 * autofill source.
 */
package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillStatus
import com.welrivex.dashobd.vehicle.profile.VehicleProfile

/**
 * Non-destructive merge: never overwrite manual fields; surface conflicts.
 */
object VehicleProfileMerger {

    /**
     * One manual field that kept its value although the patch differed. Both values are stored as
     * toString() text.
     */
    data class Conflict(
        val field: String,
        val existing: String,
        val incoming: String
    )

    /**
     * The merged profile plus every refused manual change; conflicts is empty when nothing was
     * refused.
     */
    data class MergeOutcome(
        val merged: VehicleProfile,
        val conflicts: List<Conflict>
    )

    /**
     * Merges [patch] into [profile]. Fields marked [FieldSource.Manual] are preserved when
     * they differ from incoming unless resolved via [resolutions].
     */
    fun apply(
        profile: VehicleProfile,
        patch: VehicleProfilePatch,
        nowUtc: String,
        resolutions: Map<String, Boolean> = emptyMap()
    ): MergeOutcome {
        val conflicts = mutableListOf<Conflict>()
        /**
         * These are mutable copies, so the maps of the passed-in profile are not changed while
         * fields are merged.
         */
        val fieldSources = profile.fieldSources.toMutableMap()
        val fieldProvenanceMap = profile.fieldProvenance.toMutableMap()
        /**
         * Collects the FieldSource of every field actually written from the patch; autofillSource
         * is chosen from it below.
         */
        val appliedSources = mutableSetOf<FieldSource>()

        /**
         * Checks run in this order: a null incoming value keeps existing, so a patch can never
         * clear a field. A null existing value is always filled. Manual fields go through the
         * resolution check. Any other field keeps its value only if the profile's overall
         * confidence ranks strictly above the patch's.
         */
        fun <T> merge(
            field: String,
            existing: T?,
            incoming: T?
        ): T? {
            if (incoming == null) return existing
            if (existing == null) {
                applyIncomingEvidence(patch, fieldSources, appliedSources, fieldProvenanceMap, field)
                return incoming
            }
            val source = fieldSources[field]

            if (source == FieldSource.Manual) {
                // Equal values raise no conflict and the field keeps its Manual source.
                if (existing == incoming) return existing
                val resolution = resolutions[field]
                // A resolution of false and a missing resolution both lead to a conflict, and the
                // manual value stays.
                if (resolution == true) {
                    applyIncomingEvidence(patch, fieldSources, appliedSources, fieldProvenanceMap, field)
                    return incoming
                }
                conflicts += Conflict(field, existing.toString(), incoming.toString())
                return existing
            }

            // This uses the profile-wide autofillConfidence, not a per-field value. For example,
            // profile High (3) against patch Medium (2) keeps existing. Equal ranks, such as
            // Medium against Medium, take incoming.
            if (confidenceRank(profile.autofillConfidence) > confidenceRank(patch.confidence)) {
                return existing
            }
            applyIncomingEvidence(patch, fieldSources, appliedSources, fieldProvenanceMap, field)
            return incoming
        }

        /**
         * Named arguments are evaluated in written order, so every merge call has filled
         * appliedSources before autofillSource is computed.
         */
        val merged = profile.copy(
            year = merge("year", profile.year, patch.year),
            make = merge("make", profile.make, patch.make),
            model = merge("model", profile.model, patch.model),
            trim = merge("trim", profile.trim, patch.trim),
            series = merge("series", profile.series, patch.series),
            bodyClass = merge("bodyClass", profile.bodyClass, patch.bodyClass),
            vehicleType = merge("vehicleType", profile.vehicleType, patch.vehicleType),
            driveType = merge("driveType", profile.driveType, patch.driveType),
            engineLiters = merge("engineLiters", profile.engineLiters, patch.engineLiters),
            engineCc = merge("engineCc", profile.engineCc, patch.engineCc),
            engineCylinders = merge("engineCylinders", profile.engineCylinders, patch.engineCylinders),
            engineConfiguration = merge("engineConfiguration", profile.engineConfiguration, patch.engineConfiguration),
            engineModel = merge("engineModel", profile.engineModel, patch.engineModel),
            engineManufacturer = merge("engineManufacturer", profile.engineManufacturer, patch.engineManufacturer),
            turbo = merge("turbo", profile.turbo, patch.turbo),
            fuelTypePrimary = merge("fuelTypePrimary", profile.fuelTypePrimary, patch.fuelTypePrimary),
            fuelTypeSecondary = merge("fuelTypeSecondary", profile.fuelTypeSecondary, patch.fuelTypeSecondary),
            electrificationLevel = merge("electrificationLevel", profile.electrificationLevel, patch.electrificationLevel),
            transmissionStyle = merge("transmissionStyle", profile.transmissionStyle, patch.transmissionStyle),
            transmissionSpeeds = merge("transmissionSpeeds", profile.transmissionSpeeds, patch.transmissionSpeeds),
            plantCity = merge("plantCity", profile.plantCity, patch.plantCity),
            plantState = merge("plantState", profile.plantState, patch.plantState),
            plantCountry = merge("plantCountry", profile.plantCountry, patch.plantCountry),
            manufacturer = merge("manufacturer", profile.manufacturer, patch.manufacturer),
            manufacturerId = merge("manufacturerId", profile.manufacturerId, patch.manufacturerId),
            autofillSource = when {
                // The order of these checks sets precedence: NhtsaVpic, then LocalVin, then
                // Manual. If no field was written, the previous source stays. Status and
                // confidence below come from the patch either way.
                FieldSource.NhtsaVpic in appliedSources -> VehicleAutofillSource.NhtsaVpic
                FieldSource.LocalVin in appliedSources -> VehicleAutofillSource.LocalVinLogic
                FieldSource.Manual in appliedSources -> VehicleAutofillSource.Manual
                else -> profile.autofillSource
            },
            autofillStatus = patch.status,
            autofillConfidence = patch.confidence,
            fieldSources = fieldSources,
            fieldProvenance = fieldProvenanceMap,
            updatedAt = nowUtc
        )

        return MergeOutcome(merged, conflicts)
    }

    /**
     * Marks a field as taken from the patch and records its evidence for apply.
     */
    private fun applyIncomingEvidence(
        patch: VehicleProfilePatch,
        fieldSources: MutableMap<String, FieldSource>,
        appliedSources: MutableSet<FieldSource>,
        fieldProvenance: MutableMap<String, DecodedFieldProvenance>,
        field: String
    ) {
        val evidence = patch.fieldProvenance[field]
        // When the patch has no provenance for the field, the source is recorded as NhtsaVpic.
        val source = evidence?.source ?: FieldSource.NhtsaVpic
        fieldSources[field] = source
        appliedSources += source
        // Without evidence, any earlier provenance entry for the field is left as it was.
        if (evidence != null) fieldProvenance[field] = evidence
    }

    /**
     * Merge local_vin_logic and NHTSA patches.
     * Primary ID fields take the vPIC value when [preferVpicCore] is set; otherwise the side with
     * the higher field confidence wins, ties going to vPIC.
     */
    fun arbitrate(
        offline: VehicleProfilePatch,
        vpic: VehicleProfilePatch,
        preferVpicCore: Boolean
    ): VehicleProfilePatch {
        // Holds only the provenance of each winning side; it replaces the offline patch's map in
        // the result.
        val provenance = mutableMapOf<String, DecodedFieldProvenance>()

        fun <T> choose(
            field: String,
            local: T?,
            remote: T?,
            preferRemote: Boolean = false
        ): T? {
            val localProv = offline.fieldProvenance[field]
            val remoteProv = vpic.fieldProvenance[field]
            // preferRemote alone has no effect; preferVpicCore must also be set. Otherwise the
            // field confidences are compared, and missing provenance counts as Unknown (0). For
            // example, local Medium (2) against remote without provenance (0) keeps local. Ties go
            // to remote.
            val useRemote = when {
                remote == null -> false
                local == null -> true
                preferRemote && preferVpicCore -> true
                else -> confidenceRank(remoteProv?.confidence ?: VehicleAutofillConfidence.Unknown) >=
                    confidenceRank(localProv?.confidence ?: VehicleAutofillConfidence.Unknown)
            }
            val winner = if (useRemote) remoteProv else localProv
            // If the winner has no provenance, the field gets no entry. apply will then record
            // that field's source as NhtsaVpic.
            if (winner != null) provenance[field] = winner
            return if (useRemote) remote else local
        }

        // Takes the higher overall confidence of the two patches; equal ranks take vPIC's.
        val mergedConfidence = if (confidenceRank(vpic.confidence) >= confidenceRank(offline.confidence)) {
            vpic.confidence
        } else {
            offline.confidence
        }

        // Copying from offline keeps offline's values for any properties not set here. status uses
        // offline's status only when vPIC failed. The raw error fields take vPIC's value when it
        // is non-null.
        return offline.copy(
            year = choose("year", offline.year, vpic.year, preferRemote = true),
            make = choose("make", offline.make, vpic.make, preferRemote = true),
            model = choose("model", offline.model, vpic.model, preferRemote = true),
            trim = choose("trim", offline.trim, vpic.trim),
            series = choose("series", offline.series, vpic.series),
            bodyClass = choose("bodyClass", offline.bodyClass, vpic.bodyClass),
            vehicleType = choose("vehicleType", offline.vehicleType, vpic.vehicleType),
            driveType = choose("driveType", offline.driveType, vpic.driveType),
            engineLiters = choose("engineLiters", offline.engineLiters, vpic.engineLiters),
            engineCc = choose("engineCc", offline.engineCc, vpic.engineCc),
            engineCylinders = choose("engineCylinders", offline.engineCylinders, vpic.engineCylinders),
            engineConfiguration = choose("engineConfiguration", offline.engineConfiguration, vpic.engineConfiguration),
            engineModel = choose("engineModel", offline.engineModel, vpic.engineModel),
            engineManufacturer = choose("engineManufacturer", offline.engineManufacturer, vpic.engineManufacturer),
            turbo = choose("turbo", offline.turbo, vpic.turbo),
            fuelTypePrimary = choose("fuelTypePrimary", offline.fuelTypePrimary, vpic.fuelTypePrimary),
            fuelTypeSecondary = choose("fuelTypeSecondary", offline.fuelTypeSecondary, vpic.fuelTypeSecondary),
            electrificationLevel = choose("electrificationLevel", offline.electrificationLevel, vpic.electrificationLevel),
            transmissionStyle = choose("transmissionStyle", offline.transmissionStyle, vpic.transmissionStyle),
            transmissionSpeeds = choose("transmissionSpeeds", offline.transmissionSpeeds, vpic.transmissionSpeeds),
            plantCity = choose("plantCity", offline.plantCity, vpic.plantCity),
            plantState = choose("plantState", offline.plantState, vpic.plantState),
            plantCountry = choose("plantCountry", offline.plantCountry, vpic.plantCountry),
            manufacturer = choose("manufacturer", offline.manufacturer, vpic.manufacturer),
            manufacturerId = choose("manufacturerId", offline.manufacturerId, vpic.manufacturerId),
            confidence = mergedConfidence,
            status = if (vpic.status == VehicleAutofillStatus.Failed) offline.status else vpic.status,
            rawErrorCode = vpic.rawErrorCode ?: offline.rawErrorCode,
            rawErrorText = vpic.rawErrorText ?: offline.rawErrorText,
            fieldProvenance = provenance
        )
    }

    /**
     * Turns confidence into an ordered number so that > and >= comparisons work. Unknown is
     * lowest, so missing data never outranks a known level.
     */
    private fun confidenceRank(confidence: VehicleAutofillConfidence): Int = when (confidence) {
        VehicleAutofillConfidence.High -> 3
        VehicleAutofillConfidence.Medium -> 2
        VehicleAutofillConfidence.Low -> 1
        VehicleAutofillConfidence.Unknown -> 0
    }
}
