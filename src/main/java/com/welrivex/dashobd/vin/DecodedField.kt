/*
 * Pairs a decoded value of any type with its source, confidence, fetch time and staleness flag.
 */
package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleAutofillConfidence

data class DecodedField<Value>(
    val value: Value,
    val source: FieldSource,
    val confidence: VehicleAutofillConfidence,
    val fetchedAt: Long,
    val stale: Boolean
)
