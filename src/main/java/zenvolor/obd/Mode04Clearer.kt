/*
 * Sends the OBD Mode 04 request to clear trouble codes, then reads vehicle data back to check the
 * result. The session-aware path compares the request's generation with the session state before
 * sending and after every reply, reading readiness (0101), stored (03), pending (07) and permanent
 * (0A) data in that order. Session state is cleared and republished only when all four reads
 * succeed and the generation still matches.
 */
package zenvolor.obd

import com.welrivex.dashobd.layers.CommandDeniedException

object Mode04Clearer {
    /**
     * Returns Failed with no codes when the reply has no positive byte; otherwise rereads stored
     * codes and reports Cleared only if that list is empty.
     */
    fun clearAndVerify(transport: ObdTransport): Mode04ClearResult {
        if (!hasPositiveClearResponse(transport.transact("04"))) return Mode04ClearResult.Failed(emptyList())
        return Mode03DtcReader.readStoredCodes(transport).let { codes ->
            if (codes.isEmpty()) Mode04ClearResult.Cleared else Mode04ClearResult.Failed(codes)
        }
    }

    /**
     * Unwraps the execution result: a partial verification (a stale session) is returned as is, an
     * unverified outcome without one throws Mode04OutcomeUnknownException, and NotSent throws
     * Mode04NotSentException.
     */
    fun clearAndVerifyDetailed(
        transport: ObdTransport,
        state: SaeSessionState,
        requestGeneration: Long,
    ): Mode04VerificationResult =
        when (val result = clearAndVerifyExecution(transport, state, requestGeneration)) {
            is Mode04ExecutionResult.SentAndVerified -> result.verification
            is Mode04ExecutionResult.SentButUnverified -> result.partialVerification
                ?: throw Mode04OutcomeUnknownException(result.reason)
            is Mode04ExecutionResult.NotSent -> throw Mode04NotSentException(result.reason)
        }

    /**
     * The generation is compared explicitly next to every isCurrent call, so a caller-supplied
     * isCurrent cannot skip the generation check.
     */
    fun clearAndVerifyExecution(
        transport: ObdTransport,
        state: SaeSessionState,
        requestGeneration: Long,
        isCurrent: () -> Boolean = { requestGeneration == state.generation },
    ): Mode04ExecutionResult {
        // Nothing has been transmitted yet, so a stale session yields NotSent.
        if (!isCurrent() || requestGeneration != state.generation) {
            return Mode04ExecutionResult.NotSent("Mode 04 session changed before dispatch.")
        }
        val ack = try {
            SaeServiceParser.parse(SaeService.MODE_04, 0, 0, transport.transact("04"))
        } catch (e: CommandDeniedException) {
            // A denied command is treated as never sent.
            return Mode04ExecutionResult.NotSent(e.message.orEmpty())
        } catch (e: Exception) {
            // Any other failure carries no partial verification, so clearAndVerifyDetailed throws
            // for it.
            return Mode04ExecutionResult.SentButUnverified(
                "Mode 04 dispatch completed without a verifiable acknowledgement: ${e.message.orEmpty()}",
            )
        }
        // A non-positive acknowledgement is reported with placeholder results and the last known stored codes.
        if (ack.semanticOutcome != SaeOutcome.POSITIVE) {
            // This is wrapped as SentAndVerified, so clearAndVerifyDetailed returns it rather than
            // throwing, and session state is left untouched.
            val rejected = SaeServiceResult(SaeService.MODE_01, 1, 0, SaeOutcome.PARSER_REJECTED, emptyList(), emptyList())
            return Mode04ExecutionResult.SentAndVerified(
                Mode04VerificationResult(
                    Mode04ClearResult.Failed(state.storedDtcs.mapNotNull { it.dtcCode }),
                    ack,
                    rejected,
                    rejected.copy(service = SaeService.MODE_03),
                    rejected.copy(service = SaeService.MODE_07),
                    rejected.copy(service = SaeService.MODE_0A),
                ),
            )
        }
        // The clear was acknowledged, so from here a generation change reports stale placeholders
        // carrying the real acknowledgement.
        if (!isCurrent() || requestGeneration != state.generation) {
            return staleAfterDispatch(state, ack)
        }

        // Any failure while sending or parsing a verification request yields null.
        fun <T> readVerification(command: String, parser: (String) -> T): T? =
            try { parser(transport.transact(command)) } catch (_: Exception) { null }

        fun verificationLost(what: String) = Mode04ExecutionResult.SentButUnverified(
            "Mode 04 was acknowledged but $what verification was unavailable.",
        )

        // Each failed read returns without partial data and before anything is published; a
        // generation check follows every read.
        val readiness = readVerification("0101") { SaeServiceParser.parse(SaeService.MODE_01, 1, 0, it, 4) }
            ?: return verificationLost("readiness")
        if (!isCurrent() || requestGeneration != state.generation) return staleAfterDispatch(state, ack)
        val stored = readVerification("03") { SaeServiceParser.parse(SaeService.MODE_03, 0, 0, it) }
            ?: return verificationLost("stored DTC")
        if (!isCurrent() || requestGeneration != state.generation) return staleAfterDispatch(state, ack)
        val pending = readVerification("07") { SaeServiceParser.parse(SaeService.MODE_07, 0, 0, it) }
            ?: return verificationLost("pending DTC")
        if (!isCurrent() || requestGeneration != state.generation) return staleAfterDispatch(state, ack)
        val permanent = readVerification("0A") { SaeServiceParser.parse(SaeService.MODE_0A, 0, 0, it) }
            ?: return verificationLost("permanent DTC")
        if (!isCurrent() || requestGeneration != state.generation) return staleAfterDispatch(state, ack)
        // Mutation happens only after all four reads and the final generation check, so the
        // session never shows a half-updated set.
        state.clearMutableEmissionsState()
        state.publish(readiness, requestGeneration, setOf(1))
        state.publish(stored, requestGeneration)
        state.publish(pending, requestGeneration)
        state.publish(permanent, requestGeneration)
        // Stored records without a code are dropped by mapNotNull, so Failed can list fewer
        // entries than were returned.
        return Mode04ExecutionResult.SentAndVerified(
            Mode04VerificationResult(
                if (stored.payloadRecords.isEmpty()) Mode04ClearResult.Cleared
                else Mode04ClearResult.Failed(stored.payloadRecords.mapNotNull { it.dtcCode }),
                ack,
                readiness,
                stored,
                pending,
                permanent,
            ),
        )
    }

    /**
     * Builds STALE_GENERATION placeholders and reports the state's last known stored codes, since
     * no fresh read can be trusted.
     */
    private fun staleAfterDispatch(state: SaeSessionState, ack: SaeServiceResult): Mode04ExecutionResult.SentButUnverified {
        val rejected = SaeServiceResult(SaeService.MODE_01, 1, 0, SaeOutcome.STALE_GENERATION, emptyList(), emptyList())
        return Mode04ExecutionResult.SentButUnverified(
            "Mode 04 session changed after dispatch.",
            Mode04VerificationResult(
                Mode04ClearResult.Failed(state.storedDtcs.mapNotNull { it.dtcCode }),
                ack,
                rejected,
                rejected.copy(service = SaeService.MODE_03),
                rejected.copy(service = SaeService.MODE_07),
                rejected.copy(service = SaeService.MODE_0A),
            ),
        )
    }

    /**
     * True if any byte equals 0x44, the Mode 04 positive-response service byte.
     */
    private fun hasPositiveClearResponse(raw: String): Boolean =
        ElmFrameParser.hexBytes(raw).any { it == 0x44 }
}
