/*
 * Holds adapter, transport, route, vehicle and module-network values together as one serializable
 * record.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/**
 * Data class equality and hashing span all seven properties, and two nulls in a field compare
 * equal.
 */
@Serializable
data class CompatibilityAggregationKey(
    val adapterProduct: String?,
    val transportType: String,
    val adapterFacts: LayeredAdapterFacts,
    val routeId: String,
    val vehicleProfileId: String?,
    val vehicleFingerprintConfidence: String?,
    val moduleNetwork: String?,
)
