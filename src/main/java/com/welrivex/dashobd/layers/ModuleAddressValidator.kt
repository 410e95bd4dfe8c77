/*
 * Checks a raw module address and turns it into either a canonical validated address or a typed
 * rejection reason. validate resolves the namespace and rejects the functional and BMW logical
 * namespaces. It then hands off to a per-format check that normalizes the hex text, checks width
 * and numeric range, and asks UdsAddressingContext to build the pairing. Failures come back as
 * Invalid values rather than thrown exceptions. physicalId separately pairs an already validated
 * address with a positive generation number.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.uds.UdsAddressingContext
import java.util.Locale

object ModuleAddressValidator {

    /**
     * Checks run in a fixed order and the first failure wins. A null namespace is reported before
     * anything else, and the namespace is judged before the addresses are read, so a BMW entry
     * with no request still reports UNVERIFIED_BMW_LOGICAL_ADDRESS rather than MISSING_TARGET.
     */
    fun validate(raw: RawModuleAddress): ModuleAddressValidationResult {
        val namespaceName = raw.namespace
            ?: return invalid(InvalidAddressReason.MISSING_NAMESPACE)

        // Supplied functional values are never treated as module candidates.
        if (
            namespaceName == "ISO_15765_FUNCTIONAL_11_BIT" ||
            namespaceName == "ISO_15765_FUNCTIONAL_29_BIT"
        ) {
            return invalid(InvalidAddressReason.FUNCTIONAL_ADDRESS_IS_NOT_A_MODULE)
        }

        // Lookup is an exact, case-sensitive match on enum names, so "iso_15765_physical_11_bit"
        // yields UNSUPPORTED_NAMESPACE.
        val namespace = ModuleAddressNamespace.entries
            .firstOrNull { it.name == namespaceName }
            ?: return invalid(InvalidAddressReason.UNSUPPORTED_NAMESPACE)

        if (namespace == ModuleAddressNamespace.BMW_LOGICAL_8_BIT) {
            return invalid(InvalidAddressReason.UNVERIFIED_BMW_LOGICAL_ADDRESS)
        }

        // Both addresses are required in every remaining namespace, and a null in either one gives
        // MISSING_TARGET.
        val request = raw.requestAddress
            ?: return invalid(InvalidAddressReason.MISSING_TARGET)
        val response = raw.responseOrTargetAddress
            ?: return invalid(InvalidAddressReason.MISSING_TARGET)

        // The when is exhaustive over the enum, so adding a namespace entry will not compile until
        // it gets a branch here.
        return when (namespace) {
            ModuleAddressNamespace.ISO_15765_PHYSICAL_11_BIT ->
                validatePhysical11(request, response)
            ModuleAddressNamespace.ISO_15765_PHYSICAL_29_BIT ->
                validatePhysical29(request, response)
            ModuleAddressNamespace.ISO_15765_EXTENDED_11_BIT ->
                validateExtended11(request, response)
            ModuleAddressNamespace.BMW_LOGICAL_8_BIT ->
                invalid(InvalidAddressReason.UNVERIFIED_BMW_LOGICAL_ADDRESS)
        }
    }

    /**
     * Only the generation is checked here, and the address is taken as already validated. A zero
     * or negative generation gives OUT_OF_RANGE, so 1 is the smallest accepted value.
     */
    fun physicalId(
        physicalGeneration: Long,
        address: ValidatedModuleAddress,
    ): PhysicalModuleInstanceIdValidationResult {
        if (physicalGeneration <= 0L) {
            return PhysicalModuleInstanceIdValidationResult.Invalid(
                InvalidAddressReason.OUT_OF_RANGE,
            )
        }
        return PhysicalModuleInstanceIdValidationResult.Valid(
            ValidatedPhysicalId(
                physicalGeneration = physicalGeneration,
                address = address,
            ),
        )
    }

    private fun validatePhysical11(
        request: String,
        response: String,
    ): ModuleAddressValidationResult {
        val canonicalRequest = normalizeHex(request)
        val canonicalResponse = normalizeHex(response)
        // Width 3 admits values up to 0xFFF, so the range check below is still needed: "800"
        // passes the width check but is 2048, above 0x7FF, and returns OUT_OF_RANGE.
        validateHexPair(canonicalRequest, canonicalResponse, expectedWidth = 3)?.let {
            return invalid(it)
        }

        // Parsing cannot fail here because the pair was already confirmed as exactly three hex
        // digits each.
        val requestValue = canonicalRequest.toInt(16)
        val responseValue = canonicalResponse.toInt(16)
        if (requestValue !in 0..0x7FF || responseValue !in 0..0x7FF) {
            return invalid(InvalidAddressReason.OUT_OF_RANGE)
        }

        return try {
            val context = UdsAddressingContext.physical11(
                requestId = canonicalRequest,
                responseId = canonicalResponse,
            )
            // The stored addresses come from the built context rather than from the input text,
            // and single() requires exactly one expected responder.
            valid(
                namespace = ModuleAddressNamespace.ISO_15765_PHYSICAL_11_BIT,
                canonicalRequestAddress = context.requestId,
                canonicalResponseOrTargetAddress = context.expectedResponders.single(),
            )
        } catch (_: IllegalArgumentException) {
            // Any IllegalArgumentException from building the context is reported as a bad
            // request/response pairing. This includes the one single() throws when there are
            // several responders.
            invalid(InvalidAddressReason.INVALID_REQUEST_RESPONSE_RELATION)
        }
    }

    private fun validatePhysical29(
        request: String,
        response: String,
    ): ModuleAddressValidationResult {
        val canonicalRequest = normalizeHex(request)
        val canonicalResponse = normalizeHex(response)
        validateHexPair(canonicalRequest, canonicalResponse, expectedWidth = 8)?.let {
            return invalid(it)
        }

        // Width 8 allows up to 0xFFFFFFFF, which overflows Int, so Long is used; values above
        // 0x1FFFFFFF exceed 29 bits and are OUT_OF_RANGE.
        val requestValue = canonicalRequest.toLong(16)
        val responseValue = canonicalResponse.toLong(16)
        if (requestValue !in 0L..0x1FFFFFFFL || responseValue !in 0L..0x1FFFFFFFL) {
            return invalid(InvalidAddressReason.OUT_OF_RANGE)
        }

        return try {
            val context = UdsAddressingContext.physical29(
                requestId = canonicalRequest,
                responseId = canonicalResponse,
            )
            valid(
                namespace = ModuleAddressNamespace.ISO_15765_PHYSICAL_29_BIT,
                canonicalRequestAddress = context.requestId,
                canonicalResponseOrTargetAddress = context.expectedResponders.single(),
            )
        } catch (_: IllegalArgumentException) {
            invalid(InvalidAddressReason.INVALID_REQUEST_RESPONSE_RELATION)
        }
    }

    private fun validateExtended11(
        request: String,
        response: String,
    ): ModuleAddressValidationResult {
        // A missing slash, extra slashes or an empty side all make splitExtended return null,
        // which is reported as WRONG_WIDTH; "7E0/" and "7E0/01/02" both end here.
        val requestParts = splitExtended(request)
            ?: return invalid(InvalidAddressReason.WRONG_WIDTH)
        val responseParts = splitExtended(response)
            ?: return invalid(InvalidAddressReason.WRONG_WIDTH)

        // Only the CAN identifier parts are width-checked here, and the extension bytes are
        // checked separately below.
        validateHexPair(
            first = requestParts.first,
            second = responseParts.first,
            expectedWidth = 3,
        )?.let { return invalid(it) }

        if (!requestParts.second.isHex() || !responseParts.second.isHex()) {
            return invalid(InvalidAddressReason.NON_HEXADECIMAL)
        }
        // Range is tested before width, so a three-digit extension such as "1FF" (511) reports
        // OUT_OF_RANGE. A one-digit "1" passes the range check and then fails the two-digit width
        // check.
        val requestExtension = requestParts.second.toIntOrNull(radix = 16)
            ?: return invalid(InvalidAddressReason.OUT_OF_RANGE)
        val responseExtension = responseParts.second.toIntOrNull(radix = 16)
            ?: return invalid(InvalidAddressReason.OUT_OF_RANGE)
        if (requestExtension !in 0..0xFF || responseExtension !in 0..0xFF) {
            return invalid(InvalidAddressReason.OUT_OF_RANGE)
        }
        if (requestParts.second.length != 2 || responseParts.second.length != 2) {
            return invalid(InvalidAddressReason.WRONG_WIDTH)
        }

        return try {
            val context = UdsAddressingContext.extended11(
                requestId = requestParts.first,
                responseId = responseParts.first,
                requestExtendedAddress = requestExtension,
                responseExtendedAddress = responseExtension,
            )
            // Canonical extended addresses join the context identifier and the normalized
            // two-digit extension with a slash, for example "7E0/01".
            valid(
                namespace = ModuleAddressNamespace.ISO_15765_EXTENDED_11_BIT,
                canonicalRequestAddress = "${context.requestId}/${requestParts.second}",
                canonicalResponseOrTargetAddress =
                    "${context.expectedResponders.single()}/${responseParts.second}",
            )
        } catch (_: IllegalArgumentException) {
            invalid(InvalidAddressReason.INVALID_REQUEST_RESPONSE_RELATION)
        }
    }

    /**
     * Hex content is checked before width, so "7G00" reports NON_HEXADECIMAL rather than
     * WRONG_WIDTH. An empty string also counts as non-hexadecimal.
     */
    private fun validateHexPair(
        first: String,
        second: String,
        expectedWidth: Int,
    ): InvalidAddressReason? = when {
        !first.isHex() || !second.isHex() -> InvalidAddressReason.NON_HEXADECIMAL
        first.length != expectedWidth || second.length != expectedWidth ->
            InvalidAddressReason.WRONG_WIDTH
        else -> null
    }

    // Splits "target/extension" into its two normalized hex parts.
    private fun splitExtended(value: String): Pair<String, String>? {
        val parts = value.trim().split('/')
        if (parts.size != 2) return null
        val target = normalizeHex(parts[0])
        val extension = normalizeHex(parts[1])
        if (target.isEmpty() || extension.isEmpty()) return null
        return target to extension
    }

    /**
     * Removes outer whitespace and inner spaces, then uppercases with Locale.ROOT so the result
     * does not depend on the device locale; " 7e 0" becomes "7E0". A "0x" prefix is kept and later
     * fails the hex check.
     */
    private fun normalizeHex(value: String): String =
        value.trim().replace(" ", "").uppercase(Locale.ROOT)

    /**
     * Only uppercase hex letters are accepted, so input must pass through normalizeHex first, as
     * every path in this object does.
     */
    private fun String.isHex(): Boolean =
        isNotEmpty() && all { it in '0'..'9' || it in 'A'..'F' }

    private fun valid(
        namespace: ModuleAddressNamespace,
        canonicalRequestAddress: String?,
        canonicalResponseOrTargetAddress: String,
    ): ModuleAddressValidationResult.Valid = ModuleAddressValidationResult.Valid(
        ValidatedAddress(
            namespace = namespace,
            canonicalRequestAddress = canonicalRequestAddress,
            canonicalResponseOrTargetAddress = canonicalResponseOrTargetAddress,
        ),
    )

    private fun invalid(reason: InvalidAddressReason): ModuleAddressValidationResult.Invalid =
        ModuleAddressValidationResult.Invalid(reason)

    /**
     * Private, so code outside this object sees only the ValidatedModuleAddress interface; as a
     * data class it compares by value.
     */
    private data class ValidatedAddress(
        override val namespace: ModuleAddressNamespace,
        override val canonicalRequestAddress: String?,
        override val canonicalResponseOrTargetAddress: String,
    ) : ValidatedModuleAddress

    /**
     * Private like ValidatedAddress, so callers see only PhysicalModuleInstanceId. Instances are
     * built only by physicalId after its generation check.
     */
    private data class ValidatedPhysicalId(
        override val physicalGeneration: Long,
        override val address: ValidatedModuleAddress,
    ) : PhysicalModuleInstanceId
}
