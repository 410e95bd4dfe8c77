/*
 * Possible results of an advanced module scan: unscanned, detected with varying access,
 * unresponsive, unsupported, or a retryable error.
 */
package zenvolor.domain

enum class AdvancedModuleScanState {
    NOT_SCANNED,
    PLUS_REQUIRED,
    DETECTED_READABLE,
    DETECTED_READ_LIMITED,
    DETECTED_SECURE_GATEWAY_RESTRICTED,
    NO_RESPONSE,
    UNSUPPORTED_BY_ADAPTER,
    UNSUPPORTED_BY_VEHICLE,
    PROTOCOL_NOT_SUPPORTED,
    ERROR_RETRY_AVAILABLE
}
