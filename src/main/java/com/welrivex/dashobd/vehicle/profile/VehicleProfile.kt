package com.welrivex.dashobd.vehicle.profile

import com.welrivex.dashobd.vin.DecodedFieldProvenance
import kotlinx.serialization.Serializable

/**
 * One vehicle of the garage, as stored (JSON) and merged from VIN decoders and manual edits.
 * Unlike com.welrivex.dashobd.vehicle.VehicleProfile (a diagnostic platform definition: modules,
 * protocols, ELM setup) and zenvolor.profile.VehicleProfile (the identity detected on a live
 * connection), this is the owner's record: every identity field is optional and each filled field
 * names its source in [fieldSources] and, when decoded, its evidence in [fieldProvenance]. The keys
 * of both maps are the property names ("year", "engineLiters", ...). Timestamps are ISO-8601 UTC.
 */
@Serializable
data class VehicleProfile(
    val profileId: String,
    val garageSlotId: String? = null,
    val vin: String? = null,
    val vinSource: VinSource? = null,
    val vinChecksumStatus: VinChecksumStatus = VinChecksumStatus.NotChecked,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val series: String? = null,
    val bodyClass: String? = null,
    val vehicleType: String? = null,
    val driveType: String? = null,
    val engineLiters: Double? = null,
    val engineCc: Int? = null,
    val engineCylinders: Int? = null,
    val engineConfiguration: String? = null,
    val engineModel: String? = null,
    val engineManufacturer: String? = null,
    val turbo: Boolean? = null,
    val fuelTypePrimary: String? = null,
    val fuelTypeSecondary: String? = null,
    val electrificationLevel: String? = null,
    val transmissionStyle: String? = null,
    val transmissionSpeeds: Int? = null,
    val plantCity: String? = null,
    val plantState: String? = null,
    val plantCountry: String? = null,
    val manufacturer: String? = null,
    val manufacturerId: String? = null,
    val autofillSource: VehicleAutofillSource? = null,
    val autofillStatus: VehicleAutofillStatus = VehicleAutofillStatus.NotAttempted,
    val autofillConfidence: VehicleAutofillConfidence = VehicleAutofillConfidence.Unknown,
    val fieldSources: Map<String, FieldSource> = emptyMap(),
    val fieldProvenance: Map<String, DecodedFieldProvenance> = emptyMap(),
    val userConfirmed: Boolean = false,
    val manuallyEdited: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    init {
        require(profileId.isNotBlank()) { "profileId must not be blank" }
    }
}
