/*
 * Turns an NhtsaVinResult of raw strings into a VehicleProfilePatch. Each field passes through the
 * private String? helpers at the end, which turn blank, "0" and "Not Applicable" into null and
 * parse numbers. A confidence grade comes from which core fields survive that cleaning, and the
 * status follows from the grade. The finished patch is stamped by withFieldProvenance with the
 * caller's source, fetch time and stale flag, and the object keeps no state between calls.
 */
package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillStatus

object NhtsaVinMapper {
    fun toPatch(
        result: NhtsaVinResult,
        source: FieldSource = FieldSource.NhtsaVpic,
        fetchedAt: Long = 0L,
        stale: Boolean = false
    ): VehicleProfilePatch {
        // Parsed via Double, so "2019" and "2019.0" both give 2019.
        val year = result.modelYear.toIntOrNullClean()
        val make = result.make.cleanOrNull()
        val model = result.model.cleanOrNull()
        val displacementL = result.displacementL.toDoubleOrNullClean()
        val fuelType = result.fuelTypePrimary.cleanOrNull()

        // High needs year, make, model, displacement and fuel type; a 2015 result whose
        // displacement is "0" cleans to null and drops to Medium.
        val hasCoreIdentity = year != null && make != null && model != null
        val hasUsefulSignal = hasCoreIdentity && (displacementL != null && fuelType != null)
        val confidence = when {
            hasUsefulSignal -> VehicleAutofillConfidence.High
            hasCoreIdentity -> VehicleAutofillConfidence.Medium
            // Any single core field earns Low; none at all gives Unknown.
            year != null || make != null || model != null -> VehicleAutofillConfidence.Low
            else -> VehicleAutofillConfidence.Unknown
        }
        // Medium and Low both map to Partial, so status alone cannot tell them apart.
        val status = when (confidence) {
            VehicleAutofillConfidence.High -> VehicleAutofillStatus.Success
            VehicleAutofillConfidence.Medium,
            VehicleAutofillConfidence.Low -> VehicleAutofillStatus.Partial

            VehicleAutofillConfidence.Unknown -> VehicleAutofillStatus.Failed
        }

        // turbo is null when absent, true only for "Yes" in any case and false otherwise; error
        // code and text are only trimmed, so an error code of "0" is kept.
        return VehicleProfilePatch(
            year = year,
            make = make,
            model = model,
            trim = result.trim.cleanOrNull(),
            series = result.series.cleanOrNull(),
            bodyClass = result.bodyClass.cleanOrNull(),
            vehicleType = result.vehicleType.cleanOrNull(),
            driveType = result.driveType.cleanOrNull(),
            engineLiters = displacementL,
            engineCc = result.displacementCC.toIntOrNullClean(),
            engineCylinders = result.engineCylinders.toIntOrNullClean(),
            engineConfiguration = result.engineConfiguration.cleanOrNull(),
            engineModel = result.engineModel.cleanOrNull(),
            engineManufacturer = result.engineManufacturer.cleanOrNull(),
            turbo = result.turbo.cleanOrNull()?.equals("Yes", ignoreCase = true),
            fuelTypePrimary = fuelType,
            fuelTypeSecondary = result.fuelTypeSecondary.cleanOrNull(),
            electrificationLevel = result.electrificationLevel.cleanOrNull(),
            transmissionStyle = result.transmissionStyle.cleanOrNull(),
            transmissionSpeeds = result.transmissionSpeeds.toIntOrNullClean(),
            plantCity = result.plantCity.cleanOrNull(),
            plantState = result.plantState.cleanOrNull(),
            plantCountry = result.plantCountry.cleanOrNull(),
            manufacturer = result.manufacturer.cleanOrNull(),
            manufacturerId = result.manufacturerId.cleanOrNull(),
            confidence = confidence,
            status = status,
            rawErrorCode = result.errorCode?.trim()?.takeUnless { it.isBlank() },
            rawErrorText = result.errorText?.trim()?.takeUnless { it.isBlank() }
        ).withFieldProvenance(source = source, fetchedAt = fetchedAt, stale = stale)
    }
}

/**
 * A null receiver becomes an empty string and is rejected as blank; "0.0" does not equal "0" and
 * survives.
 */
private fun String?.cleanOrNull(): String? {
    val value = this?.trim().orEmpty()
    return value.takeUnless { it.isBlank() || it == "0" || it.equals("Not Applicable", ignoreCase = true) }
}

/**
 * Truncates toward zero, so "6.9" yields 6; text like "V6" yields null.
 */
private fun String?.toIntOrNullClean(): Int? =
    cleanOrNull()?.toDoubleOrNull()?.toInt()

private fun String?.toDoubleOrNullClean(): Double? =
    cleanOrNull()?.toDoubleOrNull()
