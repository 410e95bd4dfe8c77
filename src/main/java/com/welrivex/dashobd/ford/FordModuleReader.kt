/*
 * Turns one Ford module's raw adapter reply into a typed DTC read result. It first sends adapter
 * setup, header and receive-filter commands through the shared UdsChannel, then one
 * ReadDTCInformation request. The read method sends hand-built single frames on the plain channel.
 * readAdmittedWhile first checks the admission with isValid, then issues admitted requests and
 * lets the caller stop between steps. Both paths pass the reply text to parse, which checks for
 * adapter markers, splits the reply into frames, verifies the responder, reassembles ISO-TP and
 * decodes 4-byte DTC records.
 */
package com.welrivex.dashobd.ford

import com.welrivex.dashobd.format.toHexUpper
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.StandardDiagnosticOwnershipWork
import com.welrivex.dashobd.obd.DtcParser
import com.welrivex.dashobd.uds.AdmittedUdsChannel
import com.welrivex.dashobd.uds.UdsChannel
import java.util.concurrent.CancellationException

/**
 * Reads a Ford module's stored DTCs over ISO-TP.
 *
 * Per module: adapter setup commands → `ATSH <req>` → `ATCRA <resp>` → optional diagnostic
 * session → ReadDTCInformation.
 *
 * Cancellation is never swallowed (`CancellationException` rethrows before the failure handlers);
 * any other failure becomes a TIMEOUT or ADAPTER_ERROR result.
 */
class FordModuleReader(private val channel: UdsChannel) {

  /**
   * Runs the same admission check as readAdmittedWhile, so a caller can test an admission without
   * sending anything to the adapter.
   */
  internal fun isValidAdmitted(read: AdmittedFordModuleRead): Boolean = isValid(read)

  /** Reads one module through the admitted channel without a stop condition between requests. */
  suspend fun readAdmitted(read: AdmittedFordModuleRead, elmSetup: List<String>): FordModuleReadResult =
    requireNotNull(readAdmittedWhile(read, elmSetup) { true })

  /**
   * Reads one module through the admitted channel. Returns an ADAPTER_ERROR result when the
   * admission doesn't match the module or the channel isn't admitted, and `null` when
   * [shouldStartNextRead] turns false before the session or DTC request.
   */
  internal suspend fun readAdmittedWhile(
    read: AdmittedFordModuleRead,
    elmSetup: List<String>,
    shouldStartNextRead: () -> Boolean,
  ): FordModuleReadResult? {
    // A mismatched admission comes back as a result rather than an exception, and no command
    // reaches the adapter.
    if (!isValid(read)) {
      return FordModuleReadResult(
        module = read.module,
        status = FordReadStatus.ADAPTER_ERROR,
        note = "TASK11_CONTEXT_MISMATCH",
      )
    }
    // Only AdmittedUdsChannel offers the admitted request call, so a plain channel fails here
    // before any setup command is sent.
    val admittedChannel = channel as? AdmittedUdsChannel
      ?: return FordModuleReadResult(
        module = read.module,
        status = FordReadStatus.ADAPTER_ERROR,
        note = "TASK11_ADMITTED_CHANNEL_REQUIRED",
      )
    return try {
      elmSetup.forEach { channel.command(it) }
      channel.command("ATSH ${read.module.requestAddress}")
      channel.command("ATCRA ${read.module.responseAddress}")
      // The condition is checked after setup and again after the session request, so a stop
      // returns null before the next request goes out. readAdmitted passes a condition that is
      // always true, so its requireNotNull cannot fail.
      if (!shouldStartNextRead()) return null
      // isValid requires sessionRequest to be present exactly when module.session is, so the
      // requireNotNull inside holds for any admission that passed.
      read.module.session?.let { session ->
        val sessionRequest = requireNotNull(read.sessionRequest)
        // The session reply is discarded. Only a thrown failure matters here, and it reaches the
        // catch below.
        admittedChannel.requestWithFlowControlAdmitted(
          session,
          FORD_FLOW_CONTROL,
          1800L,
          sessionRequest,
          MAX_FLOW_CONTROL_WAIT,
        )
      }
      if (!shouldStartNextRead()) return null
      val raw = admittedChannel.requestWithFlowControlAdmitted(
        read.module.readDtcRequest,
        FORD_FLOW_CONTROL,
        1800L,
        read.dtcRequest,
        MAX_FLOW_CONTROL_WAIT,
      )
      parse(read.module, raw)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      // The status comes from the message text. "Timed out waiting" contains "time" in any case
      // and becomes TIMEOUT, while "Socket closed" becomes ADAPTER_ERROR. A message-less exception
      // falls back to its class name.
      val message = e.message ?: e::class.simpleName ?: "error"
      val status = if (message.contains("time", ignoreCase = true)) {
        FordReadStatus.TIMEOUT
      } else {
        FordReadStatus.ADAPTER_ERROR
      }
      FordModuleReadResult(read.module, status, note = message)
    }
  }

  /** Reads stored DTCs from one Ford module. Failures other than cancellation come back as a result. */
  suspend fun read(module: FordModule, elmSetup: List<String>): FordModuleReadResult {
    return try {
      elmSetup.forEach { channel.command(it) }
      channel.command("ATSH ${module.requestAddress}")
      channel.command("ATCRA ${module.responseAddress}")
      // Here the session is sent as a plain command wrapped by singleFrame. For example, "10 03"
      // becomes "02 10 03 00 00 00 00 00", and the reply is not inspected.
      module.session?.let { channel.command(singleFrame(it)) }
      val raw = channel.requestWithFlowControl(
        request = singleFrame(module.readDtcRequest),
        flowControl = FORD_FLOW_CONTROL,
      )
      parse(module, raw)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      val message = e.message ?: e::class.simpleName ?: "error"
      val status = if (message.contains("time", ignoreCase = true)) {
        FordReadStatus.TIMEOUT
      } else {
        FordReadStatus.ADAPTER_ERROR
      }
      FordModuleReadResult(module, status, note = message)
    }
  }

  /**
   * Checks run in a fixed order and the first match decides the status: empty reply, NO DATA or
   * STOPPED, adapter markers, responder check, ISO-TP reassembly, service and header checks, then
   * record decoding.
   */
  private fun parse(module: FordModule, raw: String): FordModuleReadResult {
    val upper = raw.uppercase()
    when {
      // A reply holding only prompts and line breaks, such as ">\r\n", counts as no response.
      upper.isBlank() || cleanTokens(upper).isEmpty() ->
        return FordModuleReadResult(module, FordReadStatus.NO_RESPONSE, raw = raw)
      "NO DATA" in upper || "STOPPED" in upper ->
        return FordModuleReadResult(module, FordReadStatus.NO_RESPONSE, raw = raw)
      // Markers match as substrings of the uppercased reply, so the bare "ERR" also catches every
      // longer error text. A "?" is the adapter's unknown-command reply.
      ADAPTER_MARKERS.any { it in upper } || "?" in raw ->
        return FordModuleReadResult(module, FordReadStatus.ADAPTER_ERROR, raw = raw)
    }

    // The header length follows the response address, so "7E8" expects 3-character headers and an
    // 8-character address expects 8.
    val frames = parseFrames(raw, module.responseAddress.length)
    val sourceKnown = frames.any { it.source != null }
    val responder = module.responseAddress.uppercase()
    // If any frame names a source but none names this module, for example only 7E9 when 7E8 is
    // expected, the note lists each distinct source once.
    if (sourceKnown && frames.none { it.source == responder }) {
      return FordModuleReadResult(
        module,
        FordReadStatus.WRONG_RESPONDER,
        raw = raw,
        note = "reply from " + frames.mapNotNull { it.source }.toSet().joinToString() +
          " not ${module.responseAddress}",
      )
    }
    // Frames from other responders are dropped before reassembly, so their interleaved frames
    // cannot break this module's sequence.
    val payloadFrames = if (sourceKnown) frames.filter { it.source == responder } else frames
    val payload = when (val decoded = decodePayload(payloadFrames)) {
      is PayloadResult.Complete -> decoded.payload
      is PayloadResult.Malformed ->
        return FordModuleReadResult(
          module,
          FordReadStatus.PARSE_FAILURE,
          raw = raw,
          note = decoded.note,
        )
    }
    // With no header in any frame, nothing shows which module answered. A reply that looks like a
    // 0x59 positive or a 0x7F 0x19 negative is therefore reported as unverified rather than
    // decoded.
    if (!sourceKnown && (payload.firstOrNull() == 0x59 || (payload.getOrNull(0) == 0x7F && payload.getOrNull(1) == 0x19))) {
      return FordModuleReadResult(module, FordReadStatus.UNVERIFIED_RESPONDER, raw = raw, note = "diagnostic payload parsed but response source was not attributable")
    }
    if (payload.getOrNull(0) == 0x7F && payload.getOrNull(1) == 0x19) {
      // The negative response code is the third byte, and it is null when the reply holds only two
      // bytes.
      return FordModuleReadResult(module, FordReadStatus.NEGATIVE, negativeResponseCode = payload.getOrNull(2), raw = raw)
    }

    // Positive ReadDTCInformation response: 0x59, subfunction, availability mask, then 4-byte
    // records of 3 DTC bytes + 1 status byte (DTC_RECORD_BYTES).
    if (payload.firstOrNull() != 0x59) {
      return FordModuleReadResult(
        module, FordReadStatus.PARSE_FAILURE, raw = raw,
        note = "unexpected service " + (payload.firstOrNull()?.let { "0x" + it.toHexUpper(2) } ?: "(empty payload)"),
      )
    }
    // The subfunction is parsed as hex, so "02" becomes 2. A non-hex value turns every reply into
    // a parse failure.
    val expectedSub = module.dtcSubfunction.toIntOrNull(16)
    if (expectedSub == null || payload.size < DTC_RESPONSE_HEADER_BYTES ||
      payload[1] != expectedSub
    ) {
      return FordModuleReadResult(
        module,
        FordReadStatus.PARSE_FAILURE,
        raw = raw,
        note = "unexpected ReadDTCInformation response header",
      )
    }
    // For example, the reply 59 02 FF followed by 8 bytes leaves an 8-byte body, which holds 2
    // records. A 7-byte body is rejected below.
    val body = payload.drop(DTC_RESPONSE_HEADER_BYTES)
    if (body.size % DTC_RECORD_BYTES != 0) {
      return FordModuleReadResult(module, FordReadStatus.PARSE_FAILURE, raw = raw, note = "malformed ReadDTCInformation DTC record length")
    }

    // Records whose three DTC bytes are all 00 or all FF are dropped whatever their status byte.
    // So "59 02 FF 00 00 00 00" ends as NO_FAULTS.
    val dtcs = body.chunked(DTC_RECORD_BYTES)
      .filterNot { it[0] == 0x00 && it[1] == 0x00 && it[2] == 0x00 }
      .filterNot { it[0] == 0xFF && it[1] == 0xFF && it[2] == 0xFF }
      .map { record ->
        FordDtc(
          code = DtcParser.decodeUdsDtc(record[0], record[1], record[2]),
          rawBytes = record.take(3),
          statusByte = record[3],
          moduleId = module.id,
          network = module.network,
        )
      }
    return FordModuleReadResult(
      module = module,
      status = if (dtcs.isEmpty()) FordReadStatus.NO_FAULTS else FordReadStatus.OK,
      dtcs = dtcs,
      raw = raw,
    )
  }

  // --- Frame / payload reassembly ---

  private fun cleanTokens(upper: String): List<String> = upper
    .replace(Regex("[\\r\\n>]"), " ").split(Regex("\\s+")).filter { it.isNotBlank() }

  /** One reply line's frame bytes and the responder named in its header, when the header says so. */
  private data class ReplyFrame(val source: String?, val data: List<Int>)

  /**
   * Prompts are removed and the text is split on CR and LF. Each line yields zero or more frames,
   * and blank lines yield none.
   */
  private fun parseFrames(raw: String, headerLength: Int): List<ReplyFrame> {
    val out = mutableListOf<ReplyFrame>()
    raw.replace(">", "").split('\r', '\n').forEach { line ->
      val tokens = line.trim().uppercase().split(Regex("\\s+")).filter { it.isNotBlank() }
      // A line is read as one of three layouts: several compact headered tokens, one compact
      // token, or spaced bytes with an optional header.
      val frame = if (tokens.isEmpty()) {
        emptyList()
      } else if (tokens.size > 1 && tokens.all { it.isCompactHeaderedFrame(headerLength) }) {
        // Several space-free tokens on one line are separate frames, each a header as long as the
        // module's response address (3 or 8 characters) followed by data.
        tokens.map { ReplyFrame(source = it.take(headerLength), data = it.drop(headerLength).hexPairs()) }
      } else if (tokens.size == 1) {
        // Non-hex characters inside the single token are stripped before its length is checked.
        val compact = tokens.single().filter { it in '0'..'9' || it in 'A'..'F' }
        // Example: "7E803590200" splits into source 7E8 and data 03 59 02 00 ("18DAF11003590200"
        // into 18DAF110 and the same data for an 8-character address). A compact token whose
        // length minus the header length is odd is read as headerless data.
        if (compact.length > headerLength && (compact.length - headerLength) % 2 == 0) {
          listOf(ReplyFrame(source = compact.take(headerLength), data = compact.drop(headerLength).hexPairs()))
        } else listOf(ReplyFrame(source = null, data = compact.hexPairs()))
      } else {
        val first = tokens.first()
        // Any first token of 3 or 8 characters counts as a header, whatever the module's address
        // length. So "7E8 03 59 02 00" gives source 7E8 and data 03 59 02 00.
        val headered = first.length == 3 || first.length == 8
        val source = if (headered) first else null
        val dataTokens = if (headered) tokens.drop(1) else tokens
        // A spaced line with no data bytes left is dropped entirely.
        listOf(ReplyFrame(source, dataTokens.flatMap { it.hexPairs() })).filter { it.data.isNotEmpty() }
      }
      out += frame
    }
    return out
  }

  private fun String.isCompactHeaderedFrame(headerLength: Int): Boolean =
    length > headerLength && (length - headerLength) % 2 == 0 &&
      all { it in '0'..'9' || it in 'A'..'F' }

  /**
   * A trailing odd nibble is dropped, so "5902F" yields 59 02.
   */
  private fun String.hexPairs(): List<Int> = filter { it in '0'..'9' || it in 'A'..'F' }
    .let { hex -> (0 until hex.length - 1 step 2).mapNotNull { hex.substring(it, it + 2).toIntOrNull(16) } }

  /**
   * decodePayload returns either the reassembled bytes or a note explaining why reassembly failed.
   */
  private sealed interface PayloadResult {
    data class Complete(val payload: List<Int>) : PayloadResult
    data class Malformed(val note: String) : PayloadResult
  }

  /**
   * Frames are walked in order by the high nibble of the first byte. Example: "10 0B 59 02 FF 01
   * 02 03" sets the length to 11 and collects 6 bytes. Then "21 04 05 06 07 08 00 00" adds 7 more,
   * giving 13, which is at least 11, so the first 11 bytes are returned.
   */
  private fun decodePayload(frames: List<ReplyFrame>): PayloadResult {
    var expectedLen: Int? = null
    val payload = mutableListOf<Int>()
    var consecutiveIndex = 1
    var lastCompletePayload: List<Int>? = null
    for (reply in frames) {
      val bytes = reply.data
      if (bytes.isEmpty()) continue
      // A nibble other than 0, 1 or 2, such as a flow-control frame, matches no branch and only
      // reaches the completion check.
      val pci = (bytes.first() ushr 4) and 0xF
      when (pci) {
        0x0 -> {
          val len = bytes.first() and 0xF
          val available = bytes.size - 1
          if (len > available) {
            return PayloadResult.Malformed("truncated single frame: $available of $len bytes")
          }
          val payloadBytes = bytes.drop(1).take(len)
          lastCompletePayload = payloadBytes
          // A response-pending frame is skipped while the loop waits for the real reply. If
          // nothing follows, the last return hands back 7F 19 78 itself, and parse reports it as
          // NEGATIVE with code 0x78.
          if (payloadBytes.isResponsePending()) continue
          return PayloadResult.Complete(payloadBytes)
        }
        0x1 -> {
          if (expectedLen != null) return PayloadResult.Malformed("first frame before prior message completed")
          if (bytes.size < 2) return PayloadResult.Malformed("truncated first frame")
          // The length is 12 bits: the low nibble of byte 0 followed by all of byte 1.
          expectedLen = ((bytes[0] and 0xF) shl 8) or bytes[1]
          payload.clear(); payload += bytes.drop(2); consecutiveIndex = 1
        }
        0x2 -> {
          val expectedLenNonNull = expectedLen
          if (expectedLenNonNull == null) {
            return PayloadResult.Malformed("consecutive frame before first frame")
          }
          val idx = bytes.first() and 0xF
          if (idx != consecutiveIndex) {
            return PayloadResult.Malformed("out-of-order consecutive frame: expected $consecutiveIndex, got $idx")
          }
          payload += bytes.drop(1)
          // The expected index wraps after 15, so the sequence runs 1 to 15, then 0, 1 and onward.
          consecutiveIndex = (consecutiveIndex + 1) and 0xF
        }
      }
      expectedLen?.let { expected ->
        if (payload.size >= expected) return PayloadResult.Complete(payload.take(expected))
      }
    }
    // The frames ran out while a multi-frame message was still short of its stated length.
    expectedLen?.let { expected ->
      return PayloadResult.Malformed("incomplete multi-frame: ${payload.size} of $expected bytes")
    }
    // The result is unparseable only when no single frame was decoded at all.
    return lastCompletePayload?.let(PayloadResult::Complete) ?: PayloadResult.Malformed("unparseable")
  }

  /** `7F 19 78`: the module answered response-pending and the real reply follows. */
  private fun List<Int>.isResponsePending(): Boolean =
    size >= 3 && this[0] == 0x7F && this[1] == 0x19 && this[2] == 0x78

  /** Builds a single-frame payload [command] with an ISO-TP length byte and `00` padding. */
  private fun singleFrame(command: String): String {
    // The leading length byte is the token count written as two hex digits, and the frame is
    // padded with 00 up to 8 tokens.
    val bytes = command.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return (listOf(bytes.size.toHexUpper(2)) + bytes.map { it.uppercase() })
      .toMutableList()
      .apply { while (size < 8) add("00") }
      .joinToString(" ")
  }

  /**
   * An admission must agree with the module in four ways: session presence, operation IDs,
   * permitted payloads and addressing. It must also carry a single generation across its requests.
   */
  private fun isValid(read: AdmittedFordModuleRead): Boolean {
    if ((read.module.session == null) != (read.sessionRequest == null)) return false
    if (read.dtcRequest.physicalRequest.key.operationId !=
      StandardDiagnosticOwnershipWork.UDS_READ_DTC_INFORMATION
    ) return false
    read.sessionRequest?.physicalRequest?.key?.operationId?.let {
      if (it != FORD_START_SESSION_OPERATION) return false
    }
    if (!read.dtcRequest.permitsPayload(read.module.readDtcRequest)) return false
    read.module.session?.let { expected ->
      if (read.sessionRequest?.permitsPayload(expected) == false) return false
    }
    val all = listOfNotNull(read.sessionRequest, read.dtcRequest)
    // The session and DTC requests must share exactly one generation value.
    if (all.map { it.generation }.distinct().size != 1) return false
    // Addresses are compared against the uppercased module addresses. The admission must use
    // physical addressing with exactly this module's response address as its only expected
    // responder.
    return all.all { request ->
      !request.addressing.mode.functional &&
        request.addressing.requestId == read.module.requestAddress.uppercase() &&
        request.addressing.expectedResponders == setOf(read.module.responseAddress.uppercase())
    }
  }

  /**
   * These constants are shared by both read paths and by the parser.
   */
  private companion object {
    /** ISO-TP flow control frame sent after a first frame. */
    const val FORD_FLOW_CONTROL = "30 00 00 00 00 00 00 00"

    /** UDS 3-byte response header: response SID, DTC subfunction echo, availability mask. */
    const val DTC_RESPONSE_HEADER_BYTES = 3

    /** UDS DTC record size: 3 DTC bytes + 1 status byte. */
    const val DTC_RECORD_BYTES = 4

    const val MAX_FLOW_CONTROL_WAIT: Int = 2
    val FORD_START_SESSION_OPERATION =
      DiagnosticProviderOperationId("ford.10.start-diagnostic-session")

    val ADAPTER_MARKERS = listOf(
      "UNABLE TO CONNECT", "BUS ERROR", "CAN ERROR", "BUS INIT", "FB ERROR",
      "DATA ERROR", "BUFFER FULL", "RX ERROR", "ERR",
    )
  }
}
