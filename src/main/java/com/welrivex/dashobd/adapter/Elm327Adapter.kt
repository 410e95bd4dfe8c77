/*
 * Wraps a diagnostic transport as an ELM327 command channel. initialize runs the handshake through
 * a raw send-and-receive closure. It scores the result into a capability profile, tags that
 * profile with the transport's type and stable id, and returns an adapter holding both. transact
 * then sends each command ended by a carriage return, optionally through a physical write
 * authorization. It reads one response and throws if the transport reports a failure.
 */
package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.TransportFailureSignal
import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.connection.writeWithPhysicalAuthorization

// =============================================================================
//  ELM327 Adapter
// =============================================================================

class Elm327Adapter(
    val transport: DiagnosticTransport,
    val profile: AdapterCapabilityProfile
) {

    companion object {

        suspend fun initialize(
            transport: DiagnosticTransport
        ): Elm327Adapter {

            // The closure waits up to 5 seconds per read and returns the raw text, unlike transact
            // it keeps prompts and whitespace and checks no failure signal.
            val sendAndReceive: suspend (String) -> String =
                { cmd ->
                    transport.write(
                        (cmd + "\r").toByteArray(Charsets.UTF_8)
                    )

                    String(
                        transport.read(5_000L),
                        Charsets.ISO_8859_1
                    )
                }

            val handshakeResult =
                AdapterHandshake.run(sendAndReceive)

            // copy replaces the transport fields so the profile records the link it was measured
            // on.
            val profile =
                AdapterCompatibilityScorer.score(handshakeResult)
                    .copy(
                        transportType = transport.transportType,
                        adapterIdentifier = transport.stableId
                    )

            return Elm327Adapter(
                transport = transport,
                profile = profile
            )
        }
    }


    suspend fun transact(
        command: String,
        timeoutMs: Long = 3_000L,
        physicalWriteAuthorization:
            PhysicalWriteAuthorization? = null
    ): String {

        val commandBytes =
            (command + "\r")
                .toByteArray(Charsets.UTF_8)

        // With no authorization the bytes go straight to the transport, otherwise through the
        // authorized write.
        if (physicalWriteAuthorization == null) {

            transport.write(commandBytes)

        } else {

            transport.writeWithPhysicalAuthorization(
                bytes = commandBytes,
                authorization =
                    physicalWriteAuthorization
            )
        }

        // If the transport implements TransportFailureSignal and reports a failure, the read bytes
        // are dropped and an exception naming the command is thrown.
        val bytes =
            transport.read(timeoutMs)

        (transport as? TransportFailureSignal)
            ?.consumeLastFailure()
            ?.let {

                throw TransportReadFailedException(
                    command = command,
                    kind = it
                )
            }

        // ISO-8859-1 maps each byte to one char; every ">" is removed and outer whitespace
        // trimmed, so "41 0C 1A F8\r\r>" becomes "41 0C 1A F8".
        return String(
            bytes,
            Charsets.ISO_8859_1
        )
            .replace(">", "")
            .trim()
    }


    suspend fun sendTesterPresent() {

        // Sent with the default 3-second timeout and no authorization; the reply is discarded.
        val testerPresentCommand = "3E00"

        transact(testerPresentCommand)
    }
}
