/*
 * Names the ways a discovery record can be invalid: missing fields, a bad generation, bad shapes
 * or unknown values.
 */
package zenvolor.scanner

enum class InvalidDiscoveryReason {
    MISSING_OBSERVATION_ID,
    INVALID_GENERATION,
    UNKNOWN_SOURCE,
    MISSING_ADDRESS,
    MISSING_MODULE_KEY,
    INVALID_ALIAS_SHAPE,
    INVALID_MANIFEST_SHAPE,
    MISSING_PRESENCE,
    UNKNOWN_PRESENCE,
}
