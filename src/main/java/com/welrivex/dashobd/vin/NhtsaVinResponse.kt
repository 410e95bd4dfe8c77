package com.welrivex.dashobd.vin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The vPIC JSON envelope; unknown keys (Count, Message, SearchCriteria) are ignored. */
@Serializable
data class NhtsaVinResponse(
    @SerialName("Results") val results: List<NhtsaVinResult>? = null,
)
