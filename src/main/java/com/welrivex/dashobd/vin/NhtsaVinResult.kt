package com.welrivex.dashobd.vin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of a vPIC DecodeVinValuesExtended / DecodeVINValuesBatch answer. vPIC sends every value
 * as text, blank when unknown; NhtsaVinMapper cleans and types them.
 */
@Serializable
data class NhtsaVinResult(
    @SerialName("VIN") val vin: String? = null,
    @SerialName("ErrorCode") val errorCode: String? = null,
    @SerialName("ErrorText") val errorText: String? = null,
    @SerialName("ModelYear") val modelYear: String? = null,
    @SerialName("Make") val make: String? = null,
    @SerialName("Model") val model: String? = null,
    @SerialName("Trim") val trim: String? = null,
    @SerialName("Series") val series: String? = null,
    @SerialName("BodyClass") val bodyClass: String? = null,
    @SerialName("VehicleType") val vehicleType: String? = null,
    @SerialName("DriveType") val driveType: String? = null,
    @SerialName("Doors") val doors: String? = null,
    @SerialName("DisplacementL") val displacementL: String? = null,
    @SerialName("DisplacementCC") val displacementCC: String? = null,
    @SerialName("EngineCylinders") val engineCylinders: String? = null,
    @SerialName("EngineConfiguration") val engineConfiguration: String? = null,
    @SerialName("EngineModel") val engineModel: String? = null,
    @SerialName("EngineManufacturer") val engineManufacturer: String? = null,
    @SerialName("Turbo") val turbo: String? = null,
    @SerialName("FuelTypePrimary") val fuelTypePrimary: String? = null,
    @SerialName("FuelTypeSecondary") val fuelTypeSecondary: String? = null,
    @SerialName("ElectrificationLevel") val electrificationLevel: String? = null,
    @SerialName("TransmissionStyle") val transmissionStyle: String? = null,
    @SerialName("TransmissionSpeeds") val transmissionSpeeds: String? = null,
    @SerialName("PlantCity") val plantCity: String? = null,
    @SerialName("PlantState") val plantState: String? = null,
    @SerialName("PlantCountry") val plantCountry: String? = null,
    @SerialName("PlantCompanyName") val plantCompanyName: String? = null,
    @SerialName("Manufacturer") val manufacturer: String? = null,
    @SerialName("ManufacturerId") val manufacturerId: String? = null,
    @SerialName("GVWR") val gvwr: String? = null,
)
