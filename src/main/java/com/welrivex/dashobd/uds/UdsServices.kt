package com.welrivex.dashobd.uds

import com.welrivex.dashobd.layers.RawModuleAddress

/**
 * Two uppercase hex digits per byte, space separated, e.g. 0x0A, 0xFF gives "0A FF"; masking keeps
 * bytes above 0x7F positive.
 */
private fun ByteArray.toTask11SpacedHex(): String =
    joinToString(" ") { byte ->
        (byte.toInt() and 0xFF)
            .toString(16)
            .uppercase()
            .padStart(2, '0')
    }

/**
 * The response address is null unless exactly one responder is expected.
 */
private fun UdsAddressingContext.toRawPhysicalAddress(): RawModuleAddress? =
    when (mode) {
        UdsAddressingMode.PHYSICAL_11_BIT -> RawModuleAddress(
            addressingMode = "ISO_15765_PHYSICAL_11_BIT",
            requestAddress = requestId,
            responseAddress = expectedResponders.singleOrNull()
        )
        UdsAddressingMode.PHYSICAL_29_BIT -> RawModuleAddress(
            addressingMode = "ISO_15765_PHYSICAL_29_BIT",
            requestAddress = requestId,
            responseAddress = expectedResponders.singleOrNull()
        )
        // The extended address byte follows a slash as two hex digits.
        UdsAddressingMode.EXTENDED_11_BIT -> RawModuleAddress(
            addressingMode = "ISO_15765_EXTENDED_11_BIT",
            requestAddress = "$requestId/${requestExtendedAddress?.toString(16)?.uppercase()?.padStart(2, '0')}",
            responseAddress = "${expectedResponders.singleOrNull()}/${responseExtendedAddress?.toString(16)?.uppercase()?.padStart(2, '0')}"
        )
        // Functional modes have no single physical target, so no address is returned.
        UdsAddressingMode.FUNCTIONAL_11_BIT,
        UdsAddressingMode.FUNCTIONAL_29_BIT -> null
    }
