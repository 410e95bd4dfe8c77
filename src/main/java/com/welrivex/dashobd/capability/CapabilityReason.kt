/*
 * Turns a UDS negative response into a capability status and a readable reason, matching only on
 * its numeric code and keeping no state.
 */
package com.welrivex.dashobd.capability

import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsNrc

/**
 * Maps a UDS negative response to a capability status with a statement of why.
 */
object CapabilityReason {

    fun forNegative(response: UdsNegativeResponse): Pair<CapabilityStatus, String> {
        // Branches compare against each UdsNrc constant's code, so several codes can share one
        // result; unmatched codes report UNSUPPORTED with the response's own description.
        return when (response.nrcCode) {
            UdsNrc.SECURITY_ACCESS_DENIED.code ->
                CapabilityStatus.UNSUPPORTED to "Requires security unlock."
            UdsNrc.SERVICE_NOT_SUPPORTED.code,
            UdsNrc.SUB_FUNCTION_NOT_SUPPORTED.code,
            UdsNrc.SUB_FUNCTION_NOT_SUPPORTED_IN_ACTIVE_SESSION.code,
            UdsNrc.SERVICE_NOT_SUPPORTED_IN_ACTIVE_SESSION.code ->
                CapabilityStatus.UNSUPPORTED to "Not supported by this module or session."
            UdsNrc.REQUEST_OUT_OF_RANGE.code ->
                CapabilityStatus.UNSUPPORTED to "Identifier or routine not present on this module."
            // Only these two codes yield DEGRADED, marking the failure as temporary.
            UdsNrc.CONDITIONS_NOT_CORRECT.code,
            UdsNrc.BUSY_REPEAT_REQUEST.code ->
                CapabilityStatus.DEGRADED to "Temporarily unavailable - retry."
            else -> CapabilityStatus.UNSUPPORTED to response.description
        }
    }
}
