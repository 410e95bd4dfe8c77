/*
 * A serializable set of optional vehicle attributes, plus a patch-wide confidence, status and raw
 * error fields, and a map from property name to provenance. withFieldProvenance stamps one
 * provenance record on each non-null attribute. withCacheFreshness builds on it and keeps earlier
 * sources while refreshing timestamps. decodedField reads an entry back out by name. identity
 * builds a year/make/model patch with its provenance already attached.
 */
package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillStatus
import kotlinx.serialization.Serializable

@Serializable
data class VehicleProfilePatch(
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
    val confidence: VehicleAutofillConfidence,
    val status: VehicleAutofillStatus,
    val rawErrorCode: String?,
    val rawErrorText: String?,
    val fieldProvenance: Map<String, DecodedFieldProvenance> = emptyMap()
) {
    /**
     * The key must match the string names used in withFieldProvenance, such as "engineCc". The
     * caller supplies the value, and it is not checked against the property of that name. Returns
     * null when no provenance is stored for the key, even if the value itself is non-null.
     */
    fun <T> decodedField(field: String, value: T): DecodedField<T>? {
        val provenance = fieldProvenance[field] ?: return null
        return DecodedField(
            value = value,
            source = provenance.source,
            confidence = provenance.confidence,
            fetchedAt = provenance.fetchedAt,
            stale = provenance.stale
        )
    }

    /**
     * Builds a new map rather than merging, so any earlier provenance is discarded. Each record
     * uses the patch-wide confidence, not a per-field one.
     */
    fun withFieldProvenance(source: FieldSource, fetchedAt: Long, stale: Boolean): VehicleProfilePatch {
        val provenance = DecodedFieldProvenance(
            source = source,
            confidence = confidence,
            fetchedAt = fetchedAt,
            stale = stale
        )
        // Only non-null properties get an entry. For example, a patch with just year and make set
        // yields a map with the keys "year" and "make", both holding the same provenance.
        return copy(
            fieldProvenance = buildMap {
                if (year != null) put("year", provenance)
                if (make != null) put("make", provenance)
                if (model != null) put("model", provenance)
                if (trim != null) put("trim", provenance)
                if (series != null) put("series", provenance)
                if (bodyClass != null) put("bodyClass", provenance)
                if (vehicleType != null) put("vehicleType", provenance)
                if (driveType != null) put("driveType", provenance)
                if (engineLiters != null) put("engineLiters", provenance)
                if (engineCc != null) put("engineCc", provenance)
                if (engineCylinders != null) put("engineCylinders", provenance)
                if (engineConfiguration != null) put("engineConfiguration", provenance)
                if (engineModel != null) put("engineModel", provenance)
                if (engineManufacturer != null) put("engineManufacturer", provenance)
                if (turbo != null) put("turbo", provenance)
                if (fuelTypePrimary != null) put("fuelTypePrimary", provenance)
                if (fuelTypeSecondary != null) put("fuelTypeSecondary", provenance)
                if (electrificationLevel != null) put("electrificationLevel", provenance)
                if (transmissionStyle != null) put("transmissionStyle", provenance)
                if (transmissionSpeeds != null) put("transmissionSpeeds", provenance)
                if (plantCity != null) put("plantCity", provenance)
                if (plantState != null) put("plantState", provenance)
                if (plantCountry != null) put("plantCountry", provenance)
                if (manufacturer != null) put("manufacturer", provenance)
                if (manufacturerId != null) put("manufacturerId", provenance)
            }
        )
    }

    /**
     * The map is rebuilt first and then overlaid with the old entries. Entries for properties that
     * are now null are dropped, because mapValues only walks the rebuilt keys.
     */
    fun withCacheFreshness(fetchedAt: Long, stale: Boolean, fallbackSource: FieldSource): VehicleProfilePatch {
        val withProvenance = withFieldProvenance(fallbackSource, fetchedAt, stale)
        // Example: the old map holds {"make": source A, fetchedAt 10}, and year and make are set.
        // A call with fetchedAt 20 keeps source A for make with fetchedAt 20. It gives year
        // fallbackSource, the patch confidence and fetchedAt 20.
        return withProvenance.copy(
            fieldProvenance = withProvenance.fieldProvenance.mapValues { (field, provenance) ->
                // Existing provenance keeps its source and confidence; only freshness is updated.
                fieldProvenance[field]?.copy(fetchedAt = fetchedAt, stale = stale) ?: provenance
            }
        )
    }

    companion object {
        /**
         * All three identity arguments are non-null, so the result always has exactly three
         * provenance entries: year, make and model. Status is fixed to Success, rawErrorCode to
         * "0" and rawErrorText to null, whatever confidence is passed.
         */
        fun identity(
            year: Int,
            make: String,
            model: String,
            source: FieldSource,
            confidence: VehicleAutofillConfidence,
            fetchedAt: Long,
            stale: Boolean
        ): VehicleProfilePatch = VehicleProfilePatch(
            year = year,
            make = make,
            model = model,
            confidence = confidence,
            status = VehicleAutofillStatus.Success,
            rawErrorCode = "0",
            rawErrorText = null
        ).withFieldProvenance(source, fetchedAt, stale)
    }
}
