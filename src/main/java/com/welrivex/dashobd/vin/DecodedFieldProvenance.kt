/*
 * Holds a field's source, confidence, fetch time and staleness without the value itself;
 * @Serializable lets kotlinx.serialization encode it.
 */
package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence
import kotlinx.serialization.Serializable

@Serializable
data class DecodedFieldProvenance(
    val source: FieldSource,
    val confidence: VehicleAutofillConfidence,
    val fetchedAt: Long,
    val stale: Boolean
)
