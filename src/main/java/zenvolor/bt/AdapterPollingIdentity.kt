/*
 * Holds the instance id and family fingerprint that identifyAdapter derives by hashing.
 */
package zenvolor.bt

data class AdapterPollingIdentity(
    val instanceId: AdapterInstanceId,
    val familyFingerprint: AdapterFamilyFingerprint,
)
