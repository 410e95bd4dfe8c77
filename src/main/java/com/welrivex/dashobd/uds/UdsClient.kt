/*
 * Turns UDS commands into observed transactions over a channel. The single-responder paths share
 * one private exchange loop, the functional path does a single read, and each result passes
 * through publish before it is returned. The loop filters ELM text, checks the wire against any
 * addressing context and attributes a response to a responder. It then returns, reads again after
 * response pending, or resends after busy, within the configured caps. Admitted requests pass
 * their context and the AdmittedUdsChannel view of the channel into the same send helpers.
 * Exceptions from sending, other than cancellation, become transport failures instead of escaping.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.regulated.VerifiedRegulatedUdsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Sends UDS requests over [channel] and turns the adapter text into a typed [UdsTransaction]:
 * positive, negative, timeout, ELM text, malformed or transport failure, with the counts of
 * physical requests, continuation reads (NRC 0x78, response pending) and busy retries (NRC 0x21)
 * spent on it. Every transaction is handed to [observer].
 */
class UdsClient(
    internal val channel: UdsChannel,
    private val observer: UdsTransactionObserver = UdsTransactionObserver.NONE,
    internal val p2StarMs: Long = DEFAULT_P2_STAR_MS,
    internal val maxFlowControlWait: Int = DEFAULT_MAX_FLOW_CONTROL_WAIT,
    private val maxResponsePending: Int = DEFAULT_MAX_RESPONSE_PENDING,
    private val maxBusyRetries: Int = DEFAULT_MAX_BUSY_RETRIES,
    private val busyRetryDelayMs: Long = DEFAULT_BUSY_RETRY_DELAY_MS,
) {
    /** Sends [command] and returns only its result. */
    suspend fun request(command: UdsCommand): UdsResult =
        requestDetailed(command = command, requestHex = command.toRequestBytes().toCompactHex()).result

    /** Sends TesterPresent every [intervalMs] until cancelled; a failed send does not stop the loop. */
    suspend fun keepAliveLoop(intervalMs: Long = KEEP_ALIVE_INTERVAL_MS) {
        // The loop has no exit of its own; it ends only when cancellation surfaces from delay or
        // from request.
        while (true) {
            delay(intervalMs)
            try {
                request(UdsCommand.testerPresent())
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the coroutine stops the loop, instead of the
                // catch-all below swallowing it.
                throw cancelled
            } catch (_: Throwable) {
                // The next tick tries again.
            }
        }
    }

    /**
     * Without an explicit address, the expected responder comes from the context only when it
     * lists exactly one; zero or several give null. requestHex only fills the metadata, and the
     * bytes sent come from command.
     */
    suspend fun requestDetailed(
        command: UdsCommand,
        retryOnResponsePending: Boolean = true,
        retryBusy: Boolean = true,
        expectedResponseAddress: String? = null,
        protocol: String = "UDS_CAN",
        requestHex: String = command.toRequestBytes().toCompactHex(),
        busGeneration: Long = 0L,
        addressingContext: UdsAddressingContext? = null,
        regulatedBinding: VerifiedRegulatedUdsBinding? = null,
    ): UdsTransaction = exchange(
        command = command,
        retryOnResponsePending = retryOnResponsePending,
        retryBusy = retryBusy,
        expectedResponseAddress = expectedResponseAddress ?: addressingContext?.expectedResponders?.singleOrNull(),
        metadataFor = { responder ->
            UdsResponseMetadata(responder, protocol, requestHex, busGeneration, addressingContext?.mode, regulatedBinding)
        },
        addressing = addressingContext,
        admittedContext = null,
    )

    /**
     * Sends [command] under an admitted [context]. A command the context does not permit, or a
     * channel that cannot carry admitted requests, is refused before anything is written.
     */
    suspend fun requestDetailedAdmitted(
        command: UdsCommand,
        context: AdmittedUdsRequestContext,
        retryOnResponsePending: Boolean = true,
        retryBusy: Boolean = true,
    ): UdsTransaction {
        // Admitted metadata takes protocol and generation from the context and carries no
        // regulated binding.
        val metadataFor = { responder: String? ->
            UdsResponseMetadata(responder, context.protocol, command.toRequestBytes().toCompactHex(), context.generation, context.addressing.mode)
        }
        if (!context.permitsCommand(command) || channel !is AdmittedUdsChannel) {
            // The refusal is still published, with zero physical requests, so the observer also
            // records requests that never reached the channel.
            return publish(UdsTransaction(UdsResult.TransportFailure(UdsTransportFailure.FIREWALL_DENIED, "command not admitted"), 1, 0, 0, 0, metadataFor(null)))
        }
        return exchange(
            command = command,
            retryOnResponsePending = retryOnResponsePending,
            retryBusy = retryBusy,
            expectedResponseAddress = context.addressing.expectedResponders.singleOrNull(),
            metadataFor = metadataFor,
            addressing = context.addressing,
            admittedContext = context,
        )
    }

    /**
     * Functional request: every expected responder's answer becomes its own transaction, sorted
     * by responder. A wire that fails validation gives one transport failure; silence one timeout.
     */
    suspend fun requestDetailedMany(
        command: UdsCommand,
        protocol: String = "UDS_CAN",
        requestHex: String = command.toRequestBytes().toCompactHex(),
        busGeneration: Long = 0L,
        addressingContext: UdsAddressingContext,
        regulatedBinding: VerifiedRegulatedUdsBinding? = null,
    ): List<UdsTransaction> {
        val metadataFor = { responder: String? ->
            UdsResponseMetadata(responder, protocol, requestHex, busGeneration, addressingContext.mode, regulatedBinding)
        }
        // Functional requests are sent once with no pending or busy retries. Every transaction
        // here therefore reports one physical request and zero continuations and busy retries.
        val raw = try {
            transactRequest(command.toRequestBytes().toSpacedHex(), addressingContext)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            return listOf(publish(UdsTransaction(failure.toTransportFailure(), 1, 1, 0, 0, metadataFor(null))))
        }
        // A timeout from elmOutcome is rebuilt with this command so the result names what was
        // sent; other ELM outcomes pass unchanged.
        elmOutcome(raw)?.let { return listOf(publish(UdsTransaction(if (it is UdsResult.Timeout) UdsResult.Timeout(command) else it, 1, 1, 0, 0, metadataFor(null)))) }
        inspectUdsWire(raw, addressingContext).failure?.let {
            return listOf(publish(UdsTransaction(UdsResult.TransportFailure(it, null), 1, 1, 0, 0, metadataFor(null))))
        }
        val responses = extractAttributedUdsResponses(raw, command.service, addressingContext)
        if (responses.isEmpty()) return listOf(publish(UdsTransaction(UdsResult.Timeout(command), 1, 1, 0, 0, metadataFor(null))))
        return responses.map { response ->
            publish(UdsTransaction(response.payload.toUdsResult(), 1, 1, 0, 0, metadataFor(response.responder)))
        }
    }

    private suspend fun exchange(
        command: UdsCommand,
        retryOnResponsePending: Boolean,
        retryBusy: Boolean,
        expectedResponseAddress: String?,
        metadataFor: (String?) -> UdsResponseMetadata,
        addressing: UdsAddressingContext?,
        admittedContext: AdmittedUdsRequestContext?,
    ): UdsTransaction {
        val hex = command.toRequestBytes().toSpacedHex()
        val admittedChannel = channel as? AdmittedUdsChannel
        var physical = 0
        var continuations = 0
        var busy = 0
        var responder: String? = null
        // done reads the counters and the last responder at the moment it is called. An early
        // failure therefore reports a null responder and only the counts reached so far.
        fun done(result: UdsResult) = publish(UdsTransaction(result, 1, physical, continuations, busy, metadataFor(responder)))
        try {
            // Counted before the send, so a send that throws still reports one physical request.
            physical++
            var raw = transactRequestRaw(admittedContext, admittedChannel, hex, addressing)
            while (true) {
                // Runs on every pass, including replies read after a retry: NO DATA after two 0x78
                // reads returns with continuations = 2.
                elmOutcome(raw)?.let { return done(if (it is UdsResult.Timeout) UdsResult.Timeout(command) else it) }
                if (addressing != null) {
                    inspectUdsWire(raw, addressing).failure?.let { return done(UdsResult.TransportFailure(it, null)) }
                }
                // Without an addressing context the wire check is skipped, and attribution relies
                // only on expectedResponseAddress, which may be null.
                val response = if (addressing != null) {
                    extractAttributedUdsResponse(raw, command.service, addressing)
                } else {
                    extractAttributedUdsResponse(raw, command.service, expectedResponseAddress)
                } ?: return done(UdsResult.Malformed(raw.hexBytes()))
                responder = response.responder
                val result = response.payload.toUdsResult()
                val nrc = (result as? UdsResult.Negative)?.response?.nrcCode
                raw = when {
                    // A pending reply reads again without resending, so physical is unchanged.
                    // With the default cap of 10, an eleventh consecutive 0x78 is returned as the
                    // Negative result.
                    nrc == NRC_RESPONSE_PENDING && retryOnResponsePending && continuations < maxResponsePending -> {
                        continuations++
                        transactAwaitResponseChecked(admittedContext, admittedChannel, addressing)
                    }
                    // Busy resends the whole request after busyRetryDelayMs. One 0x21 followed by
                    // a positive reply gives physical = 2 and busy = 1. With the default cap of 3,
                    // a fourth 0x21 is returned as the result.
                    nrc == NRC_BUSY_REPEAT_REQUEST && retryBusy && busy < maxBusyRetries -> {
                        busy++
                        delay(busyRetryDelayMs)
                        physical++
                        transactRequestRaw(admittedContext, admittedChannel, hex, addressing)
                    }
                    else -> return done(result)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            return done(failure.toTransportFailure())
        }
    }

    private fun publish(transaction: UdsTransaction): UdsTransaction {
        observer.observe(transaction)
        return transaction
    }

    /**
     * An Unknown parse keeps its raw bytes as Malformed rather than raising an error.
     */
    private fun ByteArray.toUdsResult(): UdsResult = when (val parsed = UdsResponseParser.parse(this)) {
        is UdsResponse.Positive -> UdsResult.Positive(parsed.service, parsed.payload)
        is UdsResponse.Negative -> UdsResult.Negative(parsed.response)
        is UdsResponse.Unknown -> UdsResult.Malformed(parsed.raw)
    }

    private fun Throwable.toTransportFailure(): UdsResult.TransportFailure {
        // Takes the first typed failure found in causes(), else CHANNEL; the message falls back to
        // the exception's class name.
        val typed = causes().firstNotNullOfOrNull { (it as? UdsTypedTransportFailure)?.udsTransportFailure }
        return UdsResult.TransportFailure(typed ?: UdsTransportFailure.CHANNEL, message ?: this::class.simpleName)
    }

    internal companion object {
        const val DEFAULT_P2_STAR_MS = 5_000L
        const val DEFAULT_MAX_FLOW_CONTROL_WAIT = 3
        const val DEFAULT_MAX_RESPONSE_PENDING = 10
        const val DEFAULT_MAX_BUSY_RETRIES = 3
        const val DEFAULT_BUSY_RETRY_DELAY_MS = 50L
        const val KEEP_ALIVE_INTERVAL_MS = 2_000L
        const val NRC_RESPONSE_PENDING = 0x78
        const val NRC_BUSY_REPEAT_REQUEST = 0x21

        /**
         * ELM replies that carry no UDS bytes: silence is a timeout, the rest are ELM outcomes.
         * Null when the text holds frames to parse.
         */
        fun elmOutcome(raw: String): UdsResult? {
            val text = raw.replace(">", " ").trim().uppercase()
            // Empty or prompt-only text is a timeout. exchange and requestDetailedMany replace its
            // testerPresent command with the one actually sent.
            if (text.isEmpty()) return UdsResult.Timeout(UdsCommand.testerPresent())
            // Order matters: "?" must be the whole text, and NO DATA is tested before ERROR, so
            // text containing both is NO_DATA.
            val outcome = when {
                text == "?" -> ElmDiagnosticOutcome.COMMAND_REJECTED
                text.contains("NO DATA") -> ElmDiagnosticOutcome.NO_DATA
                text.contains("STOPPED") -> ElmDiagnosticOutcome.STOPPED
                text.contains("UNABLE TO CONNECT") -> ElmDiagnosticOutcome.UNABLE_TO_CONNECT
                text.contains("ERROR") -> ElmDiagnosticOutcome.ERROR
                else -> return null
            }
            // The kept text is trimmed of whitespace only, so a '>' prompt at its end stays in it.
            return UdsResult.ElmTextOutcome(outcome, raw.trim())
        }

        /**
         * Keeps only two-character hex tokens: "7E8 03 7F 22" yields the bytes 03 7F 22 and drops
         * 7E8.
         */
        private fun String.hexBytes(): ByteArray =
            split(Regex("\\s+")).filter { it.length == 2 && it.all { c -> c.isDigit() || c.uppercaseChar() in 'A'..'F' } }
                .map { it.toInt(16).toByte() }.toByteArray()

        fun ByteArray.toCompactHex(): String = toSpacedHex().replace(" ", "")
    }
}
