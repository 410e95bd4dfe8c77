/*
 * Enumerates the reason codes for a rejected address, covering namespace, target, hexadecimal
 * format, width, range, relation and derivation cases.
 */
package com.welrivex.dashobd.layers

enum class InvalidAddressReason {
    MISSING_NAMESPACE,
    UNSUPPORTED_NAMESPACE,
    MISSING_TARGET,
    NON_HEXADECIMAL,
    WRONG_WIDTH,
    OUT_OF_RANGE,
    INVALID_REQUEST_RESPONSE_RELATION,
    FUNCTIONAL_ADDRESS_IS_NOT_A_MODULE,
    UNVERIFIED_BMW_LOGICAL_ADDRESS,
    UNSUPPORTED_PRODUCTION_DERIVATION
}
