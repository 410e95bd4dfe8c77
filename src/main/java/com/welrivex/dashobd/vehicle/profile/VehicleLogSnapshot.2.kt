package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

/** Lightweight copy of vehicle identity. */
@Serializable
data class VehicleLogSnapshot(
    val profileId: String?,
    val garageSlotId: String?,
    val vinHash: String?,
    val vinLast8: String?,
    val vinFull: String?,
    val year: Int?,
    val make: String?,
    val model: String?,
    val trim: String?,
    val engineLiters: Double?,
    val engineCylinders: Int?,
    val fuelTypePrimary: String?,
    val transmissionStyle: String?,
    val driveType: String?,
    val autofillSource: VehicleAutofillSource?,
    val autofillConfidence: VehicleAutofillConfidence,
    val userConfirmed: Boolean,
    val userEdited: Boolean,
)
