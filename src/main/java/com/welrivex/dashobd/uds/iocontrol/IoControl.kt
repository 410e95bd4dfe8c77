package com.welrivex.dashobd.uds.iocontrol

import com.welrivex.dashobd.uds.UdsCommand
import com.welrivex.dashobd.uds.UdsService

/**
 * Build an InputOutputControlByIdentifier request.
 *
 *  • [did] is the 16-bit data identifier.
 *  • [parameter] selects the operation (return control / freeze / adjust …).
 *  • [controlState] is variant-specific bytes describing what to drive an
 *    actuator to — for example, on/off, target value, or a freeform state.
 *  • [controlMask] is an optional bit mask specifying which DID-defined
 *    bits the request actually controls.
 *
 * Parameters: <DID-MSB> <DID-LSB> <PARAM> <STATE…> <MASK…>
 */
fun ioControlCommand(
    did: Int,
    parameter: IoControlParameter,
    controlState: ByteArray = ByteArray(0),
    controlMask: ByteArray? = null,
): UdsCommand {
    // The did is written big-endian and cut to its low 16 bits, e.g. 0xF190 becomes F1 90. State
    // bytes come before the mask, and a null mask adds nothing.
    val payload = byteArrayOf(
        ((did ushr 8) and 0xFF).toByte(),
        (did and 0xFF).toByte(),
        parameter.id.toByte(),
    ) + controlState + (controlMask ?: ByteArray(0))
    return UdsCommand(
        service = UdsService.INPUT_OUTPUT_CONTROL_BY_IDENTIFIER,
        parameters = payload,
    )
}
