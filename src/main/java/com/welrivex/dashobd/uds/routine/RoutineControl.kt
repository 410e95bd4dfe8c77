package com.welrivex.dashobd.uds.routine

import com.welrivex.dashobd.uds.UdsCommand
import com.welrivex.dashobd.uds.UdsService

/** Build a RoutineControl request. Params are raw bytes appended after the two routine id bytes. */
fun routineControlCommand(
    subfunction: RoutineControlSubfunction,
    routineId: Int,
    params: ByteArray = ByteArray(0),
): UdsCommand = UdsCommand(
    service = UdsService.ROUTINE_CONTROL,
    subfunction = subfunction.id,
    parameters = byteArrayOf(
        ((routineId ushr 8) and 0xFF).toByte(),
        (routineId and 0xFF).toByte(),
    ) + params,
)
