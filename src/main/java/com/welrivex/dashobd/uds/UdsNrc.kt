/*
 * Maps each known UDS negative response code to readable text. Each code appears only once, so
 * fromCode finds at most one entry. It returns null for any other value, and UdsNegativeResponse
 * turns that null into its own fallback text.
 */
package com.welrivex.dashobd.uds

enum class UdsNrc(
    val code: Int,
    val description: String,
) {
    GENERAL_REJECT(0x10, "General Reject"),
    SERVICE_NOT_SUPPORTED(0x11, "Service Not Supported"),
    SUB_FUNCTION_NOT_SUPPORTED(0x12, "Sub Function Not Supported"),
    INCORRECT_MESSAGE_LENGTH_OR_INVALID_FORMAT(0x13, "Incorrect Message Length Or Invalid Format"),
    RESPONSE_TOO_LONG(0x14, "Response Too Long"),
    BUSY_REPEAT_REQUEST(0x21, "Busy Repeat Request"),
    CONDITIONS_NOT_CORRECT(0x22, "Conditions Not Correct"),
    REQUEST_SEQUENCE_ERROR(0x24, "Request Sequence Error"),
    NO_RESPONSE_FROM_SUBNET_COMPONENT(0x25, "No Response From Subnet Component"),
    FAILURE_PREVENTS_EXECUTION(0x26, "Failure Prevents Execution Of Requested Action"),
    REQUEST_OUT_OF_RANGE(0x31, "Request Out Of Range"),
    SECURITY_ACCESS_DENIED(0x33, "Security Access Denied"),
    INVALID_KEY(0x35, "Invalid Key"),
    EXCEEDED_NUMBER_OF_ATTEMPTS(0x36, "Exceeded Number Of Attempts"),
    REQUIRED_TIME_DELAY_NOT_EXPIRED(0x37, "Required Time Delay Not Expired"),
    UPLOAD_DOWNLOAD_NOT_ACCEPTED(0x70, "Upload Download Not Accepted"),
    TRANSFER_DATA_SUSPENDED(0x71, "Transfer Data Suspended"),
    GENERAL_PROGRAMMING_FAILURE(0x72, "General Programming Failure"),
    WRONG_BLOCK_SEQUENCE_COUNTER(0x73, "Wrong Block Sequence Counter"),
    /**
     * This is the same code that UdsNegativeResponse.isResponsePending tests, so that property and
     * this entry agree.
     */
    REQUEST_CORRECTLY_RECEIVED_BUT_RESPONSE_PENDING(0x78, "Request Correctly Received But Response Pending"),
    SUB_FUNCTION_NOT_SUPPORTED_IN_ACTIVE_SESSION(0x7E, "Sub Function Not Supported In Active Session"),
    SERVICE_NOT_SUPPORTED_IN_ACTIVE_SESSION(0x7F, "Service Not Supported In Active Session");

    companion object {
        /**
         * Does a linear search over the 22 entries. For example, fromCode(0x33) returns
         * SECURITY_ACCESS_DENIED, and fromCode(0x23) returns null because 0x23 is not listed.
         */
        fun fromCode(code: Int): UdsNrc? = entries.firstOrNull { it.code == code }
    }
}
