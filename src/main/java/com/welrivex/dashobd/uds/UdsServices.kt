/*
 * Turns typed UDS operations into UdsClient transactions: clearing and reading DTCs, reading DIDs,
 * routine control, I/O control and security access. Each UdsResult variant is folded into a
 * service-specific sealed result that carries the response metadata. Most methods take a
 * UdsRequestContext and pass on its addressing, protocol, bus generation and regulated binding.
 * When there is exactly one expected responder, it becomes the expected response address. Before a
 * positive payload is parsed, it must echo the request's sub-function, DID, routine ID or security
 * level, or the result is Malformed. unlock chains requestSeed, a caller's SeedKeyAlgorithm and
 * sendKey, and returns at the first outcome that is not a usable seed.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.safety.RiskLevel
import com.welrivex.dashobd.uds.did.DidValue
import com.welrivex.dashobd.uds.dtc.DtcInfoParser
import com.welrivex.dashobd.uds.dtc.DtcSubfunction
import com.welrivex.dashobd.uds.iocontrol.IoControlParameter
import com.welrivex.dashobd.uds.iocontrol.IoControlParser
import com.welrivex.dashobd.uds.iocontrol.IoControlResult
import com.welrivex.dashobd.uds.iocontrol.ioControlCommand
import com.welrivex.dashobd.uds.routine.RoutineControlParser
import com.welrivex.dashobd.uds.routine.RoutineControlSubfunction
import com.welrivex.dashobd.uds.routine.RoutineResult
import com.welrivex.dashobd.uds.routine.routineControlCommand
import com.welrivex.dashobd.uds.security.KeyResult
import com.welrivex.dashobd.uds.security.SeedKeyAlgorithm
import com.welrivex.dashobd.uds.security.SeedResult
import com.welrivex.dashobd.uds.security.UnlockResult
import com.welrivex.dashobd.uds.security.requestSeedCommand
import com.welrivex.dashobd.uds.security.sendKeyCommand

/**
 * Formats each byte as two uppercase hex digits joined by single spaces. The and 0xFF keeps
 * negative bytes unsigned, so byteArrayOf(0x0A, -1) gives "0A FF", and an empty array gives an
 * empty string.
 */
internal fun ByteArray.toCanonicalSpacedHex(): String =
    joinToString(" ") { byte ->
        (byte.toInt() and 0xFF)
            .toString(16)
            .uppercase()
            .padStart(2, '0')
    }

/**
 * Builds a RawModuleAddress only for physical and extended modes, and both functional modes return
 * null. The response side is filled only when expectedResponders holds exactly one entry, because
 * singleOrNull returns null for none or for several.
 */
internal fun UdsAddressingContext.toRawPhysicalAddress(): RawModuleAddress? =
    when (mode) {
        UdsAddressingMode.PHYSICAL_11_BIT -> RawModuleAddress(
            namespace = "ISO_15765_PHYSICAL_11_BIT",
            requestAddress = requestId,
            responseOrTargetAddress = expectedResponders.singleOrNull()
        )
        UdsAddressingMode.PHYSICAL_29_BIT -> RawModuleAddress(
            namespace = "ISO_15765_PHYSICAL_29_BIT",
            requestAddress = requestId,
            responseOrTargetAddress = expectedResponders.singleOrNull()
        )
        // Extended mode appends a slash and the extended address as two uppercase hex digits, so
        // requestId "6F1" with requestExtendedAddress 5 gives "6F1/05". A null extended address
        // leaves the id unchanged, and the single responder is suffixed the same way with
        // responseExtendedAddress.
        UdsAddressingMode.EXTENDED_11_BIT -> RawModuleAddress(
            namespace = "ISO_15765_EXTENDED_11_BIT",
            requestAddress = "$requestId${requestExtendedAddress?.let { "/" + it.toString(16).uppercase().padStart(2, '0') } ?: ""}",
            responseOrTargetAddress = expectedResponders.singleOrNull()?.let { responder ->
                "$responder${responseExtendedAddress?.let { "/" + it.toString(16).uppercase().padStart(2, '0') } ?: ""}"
            }
        )
        UdsAddressingMode.FUNCTIONAL_11_BIT,
        UdsAddressingMode.FUNCTIONAL_29_BIT -> null
    }

/**
 * Typed wrapper over the UDS command/parser surface. Each method builds the request, sends it
 * through [UdsClient] with the addressing, protocol and generation taken from [UdsRequestContext],
 * and maps the transaction into a typed result. It never invents an unlock algorithm; callers must
 * provide a [SeedKeyAlgorithm].
 */
class UdsServices(private val client: UdsClient) {

    /**
     * Sends 0x14 with a three-byte DTC group at medium risk, with both pending-response and busy
     * retries turned off. A positive reply counts as success without its payload being inspected.
     */
    suspend fun clearDiagnosticInformation(
        // 0xFFFFFF selects all DTC groups.
        groupOfDtc: Int = 0xFFFFFF,
        context: UdsRequestContext = UdsRequestContext(),
    ): ClearDiagnosticResult {
        // Keeps the group within three bytes, because the shifts below drop higher bits and
        // 0x1000000 would otherwise go out as 00 00 00. An out-of-range or negative value throws
        // IllegalArgumentException before anything is sent.
        require(groupOfDtc in 0..0xFFFFFF)
        // The group goes out big-endian. requestHex is "14" plus six zero-padded hex digits, so
        // the default group gives "14FFFFFF" and group 0x123 gives "14000123".
        val result = client.requestDetailed(
            command = UdsCommand(
                UdsService.CLEAR_DIAGNOSTIC_INFORMATION,
                parameters = byteArrayOf((groupOfDtc shr 16).toByte(), (groupOfDtc shr 8).toByte(), groupOfDtc.toByte()),
                riskLevel = RiskLevel.MEDIUM,
            ),
            retryOnResponsePending = false,
            retryBusy = false,
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = "14" + groupOfDtc
                .toString(16)
                .uppercase()
                .padStart(6, '0'),
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        // The evidence copies the physical request, continuation read and busy-retry counts from
        // the transaction, in that order. The logical request count is not carried over.
        val evidence = UdsOperationEvidence(
            result.physicalRequestCount,
            result.continuationReadCount,
            result.busyRetryCount,
        )
        // This when is exhaustive over the sealed UdsResult, so a new variant there will not
        // compile until it is mapped here and in the other mappers in this file.
        return when (val outcome = result.result) {
            is UdsResult.Positive -> ClearDiagnosticResult.Success(result.metadata, evidence)
            is UdsResult.Negative -> ClearDiagnosticResult.Negative(outcome.response, result.metadata, evidence)
            is UdsResult.Timeout -> ClearDiagnosticResult.Timeout(result.metadata, evidence)
            is UdsResult.ElmTextOutcome -> ClearDiagnosticResult.ElmText(
                outcome.outcome,
                outcome.raw,
                result.metadata,
                evidence,
            )

            is UdsResult.TransportFailure -> ClearDiagnosticResult.TransportFailure(
                outcome.failure,
                outcome.detail,
                result.metadata,
                evidence,
            )

            is UdsResult.Malformed -> ClearDiagnosticResult.Malformed(outcome.raw, result.metadata, evidence)
        }
    }

    // DTC (0x19)

    /** Read the DTCs whose status matches [mask]. */
    suspend fun readDtcByStatusMask(
        mask: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): DtcQueryResult =
        readDtcInformation(DtcSubfunction.REPORT_DTC_BY_STATUS_MASK, byteArrayOf(mask.toByte()), context)

    /**
     * Uses the same one-byte mask encoding as readDtcByStatusMask with the count sub-function.
     * mask.toByte() keeps only the low eight bits, so 0x1FF is sent as FF.
     */
    suspend fun readDtcCount(
        mask: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): DtcQueryResult =
        readDtcInformation(DtcSubfunction.REPORT_NUMBER_OF_DTC_BY_STATUS_MASK, byteArrayOf(mask.toByte()), context)

    /**
     * Requests the supported-DTC sub-function with no parameter bytes after the sub-function id.
     */
    suspend fun readSupportedDtc(context: UdsRequestContext = UdsRequestContext()): DtcQueryResult =
        readDtcInformation(DtcSubfunction.REPORT_SUPPORTED_DTC, byteArrayOf(), context)

    suspend fun readDtcSnapshot(
        dtc: Int,
        recordNumber: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): DtcQueryResult =
        readDtcInformation(DtcSubfunction.REPORT_DTC_SNAPSHOT_RECORD_BY_DTC_NUMBER, dtcParams(dtc, recordNumber), context)

    suspend fun readDtcExtendedData(
        dtc: Int,
        recordNumber: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): DtcQueryResult =
        readDtcInformation(
            DtcSubfunction.REPORT_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER,
            dtcParams(dtc, recordNumber),
            context,
        )

    /** Generic 0x19 dispatcher. Use the typed helpers above for the common cases. */
    suspend fun readDtcInformation(
        subfunction: DtcSubfunction,
        params: ByteArray,
        context: UdsRequestContext = UdsRequestContext(),
    ): DtcQueryResult {
        // The request hex runs 0x19, the sub-function id and params together without spaces, so
        // sub-function id 0x02 with mask FF gives "1902FF". No retry flags are passed, so the
        // client's default values apply.
        val tx = client.requestDetailed(
            command = UdsCommand(UdsService.READ_DTC_INFORMATION, subfunction.id, params),
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = (byteArrayOf(0x19, subfunction.id.toByte()) + params).joinToString("") {
                (it.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
            },
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        // The check that the reply echoes the sub-function, and the parsing, happen in
        // toDtcQueryResult at the end of this file.
        return tx.toDtcQueryResult(subfunction)
    }

    // 0x22 Read Data By Identifier

    /** Issue a 0x22 read for [did] and route the response into [DidValue]. */
    suspend fun readDataByIdentifier(
        did: Int,
        expectedResponseAddress: String? = null,
        protocol: String = "",
        generation: Long = 0L,
        addressing: UdsAddressingContext? = null,
    ): DidQueryResult {
        // The DID goes out big-endian in two bytes, so 0x1234 is sent as 12 34, and requestHex
        // holds only its four digits, "1234". This overload takes the addressing pieces as
        // separate arguments instead of a UdsRequestContext.
        val tx = client.requestDetailed(
            command = UdsCommand(UdsService.READ_DATA_BY_IDENTIFIER, parameters = byteArrayOf((did shr 8).toByte(), did.toByte())),
            expectedResponseAddress = expectedResponseAddress,
            protocol = protocol,
            requestHex = did.toString(16).uppercase().padStart(4, '0'),
            busGeneration = generation,
            addressingContext = addressing,
        )
        // mapDidResult checks the echoed DID and splits off the value bytes.
        return mapDidResult(did, tx)
    }

    /**
     * Functional broadcast read. Every matching response is parsed independently and returned
     * as its own entry in the list.
     */
    suspend fun readDataByIdentifierMany(
        did: Int,
        context: UdsRequestContext,
    ): List<DidQueryResult> {
        // A null addressing context throws IllegalArgumentException with this message before any
        // request is sent.
        val addressing = requireNotNull(context.addressing) {
            "functional addressing context is required"
        }
        // Only functional modes pass, so a physical addressing context throws
        // IllegalArgumentException here.
        require(addressing.mode.functional) {
            "multi-result DID reads require functional addressing"
        }
        // Unlike the single-target methods, no expectedResponseAddress is given.
        // requestDetailedMany returns one UdsTransaction for each collected response.
        val transactions = client.requestDetailedMany(
            command = UdsCommand(UdsService.READ_DATA_BY_IDENTIFIER, parameters = byteArrayOf((did shr 8).toByte(), did.toByte())),
            protocol = context.protocol,
            requestHex = did.toString(16).uppercase().padStart(4, '0'),
            busGeneration = context.generation,
            addressingContext = addressing,
            regulatedBinding = context.regulatedBinding,
        )
        // Each transaction is mapped on its own, so a malformed or negative reply from one
        // responder becomes its own entry and does not affect the others. The order follows the
        // returned list.
        return transactions.map { mapDidResult(did, it) }
    }

    /**
     * Maps one 0x22 transaction. A positive payload must start with the two echoed DID bytes, and
     * every other variant becomes the matching DidQueryResult with the transaction's metadata.
     */
    private fun mapDidResult(did: Int, tx: UdsTransaction): DidQueryResult {
        val metadata = tx.metadata
        return when (val result = tx.result) {
            is UdsResult.Positive -> {
                val payload = result.payload
                // Fewer than two bytes cannot hold the echoed DID, so such a payload is reported
                // as Malformed.
                if (payload.size < 2) return DidQueryResult.Malformed(payload, metadata)
                // Rebuilds the echoed DID big-endian: payload 12 34 56 gives 0x1234 and leaves 56
                // as the value.
                val returnedDid = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
                // A reply for a different DID is reported as Malformed instead of being decoded as
                // the requested one.
                if (returnedDid != did) return DidQueryResult.Malformed(payload, metadata)
                // A reply of exactly two bytes gives an empty value array, which is still passed
                // to DidValue.of.
                val rawValue = payload.copyOfRange(2, payload.size)
                DidQueryResult.Success(DidValue.of(did, rawValue), metadata)
            }

            is UdsResult.Negative -> DidQueryResult.Negative(result.response, metadata)

            is UdsResult.Timeout -> DidQueryResult.Timeout(metadata)

            is UdsResult.ElmTextOutcome -> DidQueryResult.ElmText(result.outcome, result.raw, metadata)

            is UdsResult.TransportFailure -> DidQueryResult.TransportFailure(
                result.failure,
                result.detail,
                metadata,
            )

            is UdsResult.Malformed -> DidQueryResult.Malformed(result.raw, metadata)
        }
    }

    // 0x31 Routine Control

    suspend fun startRoutine(
        routineId: Int,
        params: ByteArray = ByteArray(0),
        context: UdsRequestContext = UdsRequestContext(),
    ): RoutineResult = routine(RoutineControlSubfunction.START, routineId, params, retryOnResponsePending = false, context)

    /**
     * As in startRoutine, pending-response retry is off here. routine() reports a response-pending
     * negative as InProgress.
     */
    suspend fun stopRoutine(
        routineId: Int,
        params: ByteArray = ByteArray(0),
        context: UdsRequestContext = UdsRequestContext(),
    ): RoutineResult = routine(RoutineControlSubfunction.STOP, routineId, params, retryOnResponsePending = false, context)

    /**
     * Unlike start and stop, this passes retryOnResponsePending = true and sends no option bytes.
     */
    suspend fun requestRoutineResults(
        routineId: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): RoutineResult =
        routine(
            RoutineControlSubfunction.REQUEST_RESULTS,
            routineId,
            byteArrayOf(),
            retryOnResponsePending = true,
            context,
        )

    /**
     * Shared body for the three routine-control calls. The command bytes come from
     * routineControlCommand, and a positive reply must echo both the sub-function id and the
     * routine ID.
     */
    private suspend fun routine(
        subfunction: RoutineControlSubfunction,
        routineId: Int,
        params: ByteArray,
        retryOnResponsePending: Boolean,
        context: UdsRequestContext,
    ): RoutineResult {
        // requestHex is "31", the two-digit sub-function id and the four-digit routine ID, so
        // routine 0x0203 with sub-function id 0x01 gives "31010203". The params bytes do not
        // appear in it.
        val tx = client.requestDetailed(
            command = routineControlCommand(subfunction, routineId, params),
            retryOnResponsePending = retryOnResponsePending,
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = 0x31.toString(16).uppercase().padStart(2, '0') +
                subfunction.id.toString(16).uppercase().padStart(2, '0') +
                routineId.toString(16).uppercase().padStart(4, '0'),
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        val metadata = tx.metadata
        return when (val result = tx.result) {
            is UdsResult.Positive -> {
                // A payload the parser cannot read makes the elvis return Malformed.
                val parsed = RoutineControlParser.parse(result.payload)
                    ?: return RoutineResult.Malformed(result.payload, metadata)
                // A reply that carries another sub-function id or routine ID is not taken as the
                // answer to this request and becomes Malformed.
                if (parsed.subfunction != subfunction.id || parsed.routineId != routineId) {
                    return RoutineResult.Malformed(result.payload, metadata)
                }
                // The requested sub-function picks the result type, and all three carry the parsed
                // status record.
                when (subfunction) {
                    RoutineControlSubfunction.START -> RoutineResult.Started(routineId, parsed.statusRecord, metadata)
                    RoutineControlSubfunction.STOP -> RoutineResult.Stopped(routineId, parsed.statusRecord, metadata)
                    RoutineControlSubfunction.REQUEST_RESULTS -> RoutineResult.Results(routineId, parsed.statusRecord, metadata)
                }
            }

            is UdsResult.Negative -> if (result.response.isResponsePending) {
                RoutineResult.InProgress(routineId, metadata)
            } else {
                RoutineResult.Negative(result.response, metadata)
            }

            is UdsResult.Timeout -> RoutineResult.Timeout(metadata)

            is UdsResult.ElmTextOutcome -> RoutineResult.ElmText(result.outcome, result.raw, metadata)

            is UdsResult.TransportFailure -> RoutineResult.TransportFailure(
                result.failure,
                result.detail,
                metadata,
            )

            is UdsResult.Malformed -> RoutineResult.Malformed(result.raw, metadata)
        }
    }

    // 0x2F InputOutput Control

    suspend fun ioControl(
        did: Int,
        parameter: IoControlParameter,
        controlState: ByteArray = ByteArray(0),
        controlMask: ByteArray? = null,
        context: UdsRequestContext = UdsRequestContext(),
    ): IoControlResult {
        // The command bytes come from ioControlCommand with the optional control state and mask.
        // Pending-response retry is off, and requestHex holds only the four DID digits.
        val tx = client.requestDetailed(
            command = ioControlCommand(did, parameter, controlState, controlMask),
            retryOnResponsePending = false,
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = did.toString(16).uppercase().padStart(4, '0'),
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        val metadata = tx.metadata
        return when (val result = tx.result) {
            is UdsResult.Positive -> {
                // A positive payload that IoControlParser cannot read becomes Malformed.
                val parsed = IoControlParser.parse(result.payload)
                    ?: return IoControlResult.Malformed(result.payload, metadata)
                // The echoed DID must equal the requested one; a reply for another DID is
                // Malformed.
                if (parsed.did != did) return IoControlResult.Malformed(result.payload, metadata)
                IoControlResult.Success(parsed.did, parsed.controlStatusRecord, metadata)
            }

            is UdsResult.Negative -> IoControlResult.Negative(result.response, metadata)

            is UdsResult.Timeout -> IoControlResult.Timeout(metadata)

            is UdsResult.ElmTextOutcome -> IoControlResult.ElmText(result.outcome, result.raw, metadata)

            is UdsResult.TransportFailure -> IoControlResult.TransportFailure(
                result.failure,
                result.detail,
                metadata,
            )

            is UdsResult.Malformed -> IoControlResult.Malformed(result.raw, metadata)
        }
    }

    // 0x27 Security Access (reusable seed/key helpers; never hardcodes vehicle keys)

    /** Request the seed for [level] (an odd sub-function, e.g. 0x01). */
    suspend fun requestSeed(
        level: Int,
        context: UdsRequestContext = UdsRequestContext(),
    ): SeedResult {
        // requestHex is "27" plus the two-digit level, so level 0x01 gives "2701". The seed itself
        // comes back in the positive payload.
        val tx = client.requestDetailed(
            command = requestSeedCommand(level),
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = 0x27.toString(16).uppercase().padStart(2, '0') +
                level.toString(16).uppercase().padStart(2, '0'),
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        val metadata = tx.metadata
        return when (val result = tx.result) {
            is UdsResult.Positive -> {
                val payload = result.payload
                // The first payload byte must echo the requested level. An empty payload, or one
                // that starts with another level, is Malformed.
                if (payload.isEmpty() || (payload[0].toInt() and 0xFF) != level) {
                    return SeedResult.Malformed(payload, metadata)
                }
                // Everything after the echoed level is the seed, so payload 01 12 34 gives seed 12
                // 34.
                val seed = payload.copyOfRange(1, payload.size)
                // An echoed level with no seed bytes after it is Malformed.
                if (seed.isEmpty()) return SeedResult.Malformed(payload, metadata)
                // A seed made only of zero bytes is reported as AlreadyUnlocked instead of Seed,
                // and unlock then skips computing and sending a key. Any other seed is returned as
                // received.
                if (seed.all { it == 0.toByte() }) SeedResult.AlreadyUnlocked(level, metadata)
                    else SeedResult.Seed(level, seed, metadata)
            }

            is UdsResult.Negative -> SeedResult.Negative(result.response, metadata)

            is UdsResult.Timeout -> SeedResult.Timeout(metadata)

            is UdsResult.ElmTextOutcome -> SeedResult.ElmText(result.outcome, result.raw, metadata)

            is UdsResult.TransportFailure -> SeedResult.TransportFailure(
                result.failure,
                result.detail,
                metadata,
            )

            is UdsResult.Malformed -> SeedResult.Malformed(result.raw, metadata)
        }
    }

    /** Present a [key] for [level] (the even sub-function matching the seed request, e.g. 0x02). */
    suspend fun sendKey(
        level: Int,
        key: ByteArray,
        context: UdsRequestContext = UdsRequestContext(),
    ): KeyResult {
        // Uses the same request hex form as requestSeed, so only the service and level appear, not
        // the key bytes; level 0x02 gives "2702".
        val tx = client.requestDetailed(
            command = sendKeyCommand(level, key),
            expectedResponseAddress = context.addressing?.expectedResponders?.singleOrNull(),
            protocol = context.protocol,
            requestHex = 0x27.toString(16).uppercase().padStart(2, '0') +
                level.toString(16).uppercase().padStart(2, '0'),
            busGeneration = context.generation,
            addressingContext = context.addressing,
            regulatedBinding = context.regulatedBinding,
        )
        val metadata = tx.metadata
        return when (val result = tx.result) {
            is UdsResult.Positive -> {
                val payload = result.payload
                // Unlocked is returned only when the first byte echoes the level that was sent. An
                // empty payload, or one with another level, is Malformed.
                if (payload.isEmpty() || (payload[0].toInt() and 0xFF) != level) {
                    KeyResult.Malformed(payload, metadata)
                } else {
                    KeyResult.Unlocked(level, metadata)
                }
            }

            is UdsResult.Negative -> when (result.response.nrcCode) {
                0x35 -> KeyResult.InvalidKey(metadata)
                0x36 -> KeyResult.ExceededAttempts(metadata)
                0x37 -> KeyResult.DelayRequired(metadata)
                else -> KeyResult.Negative(result.response, metadata)
            }

            is UdsResult.Timeout -> KeyResult.Timeout(metadata)

            is UdsResult.ElmTextOutcome -> KeyResult.ElmText(result.outcome, result.raw, metadata)

            is UdsResult.TransportFailure -> KeyResult.TransportFailure(
                result.failure,
                result.detail,
                metadata,
            )

            is UdsResult.Malformed -> KeyResult.Malformed(result.raw, metadata)
        }
    }

    /**
     * Full unlock workflow: request the seed for [seedLevel], compute the key with [algorithm], and
     * send it at `seedLevel + 1`. Short-circuits with [UnlockResult.AlreadyUnlocked] when the server
     * returns an all-zero seed.
     */
    suspend fun unlock(
        seedLevel: Int,
        algorithm: SeedKeyAlgorithm,
        context: UdsRequestContext = UdsRequestContext(),
    ): UnlockResult {
        // The seed request uses the same context as the key request that follows it.
        val seedResult = requestSeed(seedLevel, context)
        // Every outcome other than Seed returns at once as the matching UnlockResult. No key is
        // computed or sent unless a seed that is not all zeros arrived.
        val seeded = when (seedResult) {
            is SeedResult.AlreadyUnlocked -> return UnlockResult.AlreadyUnlocked(seedResult.metadata)

            is SeedResult.Seed -> seedResult

            is SeedResult.Negative -> return UnlockResult.Negative(seedResult.response, seedResult.metadata)

            is SeedResult.Timeout -> return UnlockResult.Timeout(seedResult.metadata)

            is SeedResult.ElmText -> return UnlockResult.ElmText(
                seedResult.outcome,
                seedResult.raw,
                seedResult.metadata,
            )

            is SeedResult.TransportFailure -> return UnlockResult.TransportFailure(
                seedResult.failure,
                seedResult.detail,
                seedResult.metadata,
            )

            is SeedResult.Malformed -> return UnlockResult.Malformed(seedResult.raw, seedResult.metadata)
        }
        // The algorithm receives the seed bytes and the seed level, not the key level.
        val key = try {
            algorithm.computeKey(seeded.seed, seedLevel)
        } catch (t: Throwable) {
            // Any Throwable from the algorithm becomes AlgorithmError. Its text is the throwable's
            // message, else its class name, else "algorithm error", and it carries the seed
            // transaction's metadata because no key was sent.
            return UnlockResult.AlgorithmError(
                t.message ?: t::class.simpleName ?: "algorithm error",
                seeded.metadata,
            )
        }
        // The key goes out at seedLevel + 1, so seed level 0x01 sends its key at 0x02. Each
        // KeyResult maps to the UnlockResult of the same name.
        return when (val keyResult = sendKey(seedLevel + 1, key, context)) {
            is KeyResult.Unlocked -> UnlockResult.Unlocked(keyResult.metadata)
            is KeyResult.InvalidKey -> UnlockResult.InvalidKey(keyResult.metadata)
            is KeyResult.ExceededAttempts -> UnlockResult.ExceededAttempts(keyResult.metadata)
            is KeyResult.DelayRequired -> UnlockResult.DelayRequired(keyResult.metadata)
            is KeyResult.Negative -> UnlockResult.Negative(keyResult.response, keyResult.metadata)

            is KeyResult.Timeout -> UnlockResult.Timeout(keyResult.metadata)

            is KeyResult.ElmText -> UnlockResult.ElmText(
                keyResult.outcome,
                keyResult.raw,
                keyResult.metadata,
            )

            is KeyResult.TransportFailure -> UnlockResult.TransportFailure(
                keyResult.failure,
                keyResult.detail,
                keyResult.metadata,
            )

            is KeyResult.Malformed -> UnlockResult.Malformed(keyResult.raw, keyResult.metadata)
        }
    }

    // helpers

    // Parameters for the DTC-keyed 0x19 sub-functions. Currently always empty: [dtc] and
    // [recordNumber] are not encoded. Full wire params can be passed via `readDtcInformation(...)`.
    private fun dtcParams(dtc: Int, recordNumber: Int): ByteArray {
        return byteArrayOf()
    }
}

/** Maps a 0x19 transaction to a typed result; the positive payload must echo [subfunction]. */
internal fun UdsTransaction.toDtcQueryResult(
    subfunction: DtcSubfunction = DtcSubfunction.REPORT_DTC_BY_STATUS_MASK,
): DtcQueryResult {
    val metadata = metadata
    return when (val result = result) {
        is UdsResult.Positive -> {
            val payload = result.payload
            // The first payload byte must be the requested sub-function id, so asking with id 0x02
            // and getting 03 back is Malformed, as is an empty payload.
            if (payload.isEmpty() || (payload[0].toInt() and 0xFF) != subfunction.id) {
                return DtcQueryResult.Malformed(payload, metadata)
            }
            // The parser receives the whole payload, echo byte included. A null return, meaning it
            // could not decode that sub-function's layout, gives Malformed.
            val parsed = DtcInfoParser.parse(subfunction, payload)
                ?: return DtcQueryResult.Malformed(payload, metadata)
            DtcQueryResult.Success(parsed, metadata)
        }

        is UdsResult.Negative -> DtcQueryResult.Negative(result.response, metadata)

        is UdsResult.Timeout -> DtcQueryResult.Timeout(metadata)

        is UdsResult.ElmTextOutcome -> DtcQueryResult.ElmText(result.outcome, result.raw, metadata)

        is UdsResult.TransportFailure -> DtcQueryResult.TransportFailure(
            result.failure,
            result.detail,
            metadata,
        )

        is UdsResult.Malformed -> DtcQueryResult.Malformed(result.raw, metadata)
    }
}
