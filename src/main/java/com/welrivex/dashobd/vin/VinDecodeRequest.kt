package com.welrivex.dashobd.vin

/** One row of a batch decode: a normalized 17-character VIN and an optional model-year hint. */
data class VinDecodeRequest(
    val vin: String,
    val modelYear: Int? = null,
)
