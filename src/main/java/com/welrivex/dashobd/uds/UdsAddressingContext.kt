/*
 * Holds one validated UDS addressing setup. It records the mode, a request header, the responder
 * headers expected back, and, in extended mode only, one-byte request and response extended
 * addresses. The constructor is private, so each instance comes from a companion factory that
 * normalizes the hex text and applies the header rules for its mode. After that, init enforces the
 * checks shared by all modes. Every failed check throws IllegalArgumentException.
 */
package com.welrivex.dashobd.uds

class UdsAddressingContext private constructor(
    val mode: UdsAddressingMode,
    val requestId: String,
    val expectedResponders: Set<String>,
    val requestExtendedAddress: Int? = null,
    val responseExtendedAddress: Int? = null,
) {
    /**
     * In every mode, headers must be exactly mode.headerWidth uppercase hex digits and at least
     * one responder is required. Extended addresses must be in 0..0xff when the mode is extended
     * and must be null otherwise.
     */
    init {
        require(requestId.length == mode.headerWidth && requestId.isHex())
        require(expectedResponders.isNotEmpty())
        require(expectedResponders.all { responder ->
            responder.length == mode.headerWidth && responder.isHex()
        })
        if (mode.extended) {
            require(requestExtendedAddress in 0..0xff)
        }
        if (mode.extended) {
            require(responseExtendedAddress in 0..0xff)
        }
        if (!mode.extended) {
            require(requestExtendedAddress == null)
            require(responseExtendedAddress == null)
        }
    }

    companion object {
        fun physical11(
            requestId: String,
            responseId: String,
        ): UdsAddressingContext {
            val normalizedRequest = requestId.normalizedHex()
            val normalizedResponse = responseId.normalizedHex()
            // The request must be below 0x7F8, so request plus 8 stays at most 0x7FF. For example,
            // "7e0 " normalizes to "7E0", which requires a response of 0x7E8. toInt(16) throws
            // NumberFormatException on text that is not a hex number, before init runs.
            require(
                normalizedRequest.toInt(16) in 0 until 0x7f8 &&
                    normalizedResponse.toInt(16) == normalizedRequest.toInt(16) + 8
            )
            return UdsAddressingContext(
                mode = UdsAddressingMode.PHYSICAL_11_BIT,
                requestId = normalizedRequest,
                expectedResponders = setOf(normalizedResponse),
            )
        }

        fun functional11(
            requestId: String,
            responseIds: Set<String>,
        ): UdsAddressingContext {
            val normalizedRequest = requestId.normalizedHex()
            // Only 7DF is accepted as the request. Responders are deduplicated after
            // normalization, and each must be three digits in 0x7E8..0x7EF. An empty set passes
            // here but fails init.
            require(normalizedRequest == "7DF")
            val normalizedResponses = responseIds.map { responder ->
                responder.normalizedHex()
            }.toSet()
            require(normalizedResponses.all { responder ->
                responder.length == 3 && responder.toInt(16) in 0x7e8..0x7ef
            })
            return UdsAddressingContext(
                mode = UdsAddressingMode.FUNCTIONAL_11_BIT,
                requestId = normalizedRequest,
                expectedResponders = normalizedResponses,
            )
        }

        fun physical29(
            requestId: String,
            responseId: String,
        ): UdsAddressingContext {
            val normalizedRequest = requestId.normalizedHex()
            val normalizedResponse = responseId.normalizedHex()
            // The request must have the form 18DA<target>F1. The target byte at positions 4..5
            // fixes the only accepted response, so request 18DA10F1 requires 18DAF110.
            require(
                normalizedRequest.length == 8 &&
                    normalizedRequest.startsWith("18DA") &&
                    normalizedRequest.endsWith("F1")
            )
            val responder = normalizedRequest.substring(4, 6)
            require(normalizedResponse == "18DAF1$responder")
            return UdsAddressingContext(
                mode = UdsAddressingMode.PHYSICAL_29_BIT,
                requestId = normalizedRequest,
                expectedResponders = setOf(normalizedResponse),
            )
        }

        fun functional29(
            requestId: String,
            responseIds: Set<String>,
        ): UdsAddressingContext {
            val normalizedRequest = requestId.normalizedHex()
            // Only 18DB33F1 is accepted. Responders need only the 18DAF1 prefix here; their length
            // is left to the header-width check in init.
            require(normalizedRequest == "18DB33F1")
            val normalizedResponses = responseIds.map { responder ->
                responder.normalizedHex()
            }.toSet()
            require(normalizedResponses.all { responder ->
                responder.startsWith("18DAF1")
            })
            return UdsAddressingContext(
                mode = UdsAddressingMode.FUNCTIONAL_29_BIT,
                requestId = normalizedRequest,
                expectedResponders = normalizedResponses,
            )
        }

        fun extended11(
            requestId: String,
            responseId: String,
            requestExtendedAddress: Int,
            responseExtendedAddress: Int,
        ): UdsAddressingContext {
            val normalizedRequest = requestId.normalizedHex()
            val normalizedResponse = responseId.normalizedHex()
            // Same header rule as physical11. The two extended addresses are range-checked only by
            // init.
            require(
                normalizedRequest.toInt(16) in 0 until 0x7f8 &&
                    normalizedResponse.toInt(16) == normalizedRequest.toInt(16) + 8
            )
            return UdsAddressingContext(
                mode = UdsAddressingMode.EXTENDED_11_BIT,
                requestId = normalizedRequest,
                expectedResponders = setOf(normalizedResponse),
                requestExtendedAddress = requestExtendedAddress,
                responseExtendedAddress = responseExtendedAddress,
            )
        }
    }
}
