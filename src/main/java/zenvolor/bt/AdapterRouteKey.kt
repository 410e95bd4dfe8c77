/*
 * Value key that is equal only when all five fields match, vehicle year included.
 */
package zenvolor.bt

data class AdapterRouteKey(
    val instanceId: AdapterInstanceId,
    val familyFingerprint: AdapterFamilyFingerprint,
    val protocol: String,
    val routeMode: String,
    val vehicleYear: Int?,
)
