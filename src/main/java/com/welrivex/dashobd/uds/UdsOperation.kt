/*
 * Names the six diagnostic operation kinds the UDS layer distinguishes.
 */
package com.welrivex.dashobd.uds

enum class UdsOperation {
    READ_DATA_BY_IDENTIFIER,
    READ_DTC_INFORMATION,
    CLEAR_DIAGNOSTIC_INFORMATION,
    ROUTINE_CONTROL,
    IO_CONTROL,
    SECURITY_ACCESS,
}
