/*
 * Distinguishes requests sent as transport commands from those sent as diagnostic payloads.
 */
package com.welrivex.dashobd.layers

enum class ObdRequestEncoding {
    TRANSPORT_COMMAND,
    DIAGNOSTIC_PAYLOAD,
}
