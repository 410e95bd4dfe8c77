// Stand-in for an ELM327 OBD-II adapter (a Wi-Fi ELM327 clone plugged into a car). It listens on
// 127.0.0.1 and speaks the ELM327 text protocol: AT set-up commands, Mode 01 PIDs, Mode 03/07/0A
// trouble codes, Mode 04 clear and Mode 09 02 VIN, answering from its own vehicle state. Mode 01
// values and the adapter-voltage answer come from zenvolor.obd.SimulatedElm327Transport.
// With header 6F1 and CAN formatting off it also plays the BMW D-CAN modules: each frame's first
// byte is the ECU address, then ISO-TP; a module answers from 0x600 + its address with its stored
// fault codes (UDS 19 02) and the VIN (UDS 22 F190), longer answers after the tester's flow control.
// UDS: with the header on the engine ECU (ATSH 7E0, or the functional 7DF) it answers ReadDTCInformation
// 19 02 and ClearDiagnosticInformation 14 from the stored codes. Further ECUs (udsModuleCodes, by request address, e.g. 7E1) answer 19 02 / 14 and Mode 03
// on their own header from their own codes, reply from request + 8. As on a car, only the emission
// ECUs (requests 7E0-7E7) answer the functional 01 00 beside the engine ECU; a body module such as
// Ford's ABS (760) or BCM (726) answers only on its own header. Other headers get NO DATA. With CAN
// auto-formatting off (ATCAF0) requests carry their ISO-TP PCI byte, which it strips, and answers show
// each CAN frame's 8 data bytes, padding included, as an ELM327 prints them from a car that pads its frames.
// Setting `asleep` plays a car whose ECUs sleep (ignition off): Mode 01 gets NO DATA while the adapter
// itself still answers (ATRV), until it is cleared again.
package elm327.standin

import zenvolor.obd.SimulatedElm327Transport
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Locale

class Elm327StandIn(
    port: Int = 0,
    vin: String = "1HGCM82633A004352",
    storedCodes: List<String> = emptyList(),
    pendingCodes: List<String> = emptyList(),
    permanentCodes: List<String> = emptyList(),
    bmwModuleCodes: Map<Int, Map<String, Int>> = emptyMap(),
    udsModuleCodes: Map<Int, List<String>> = emptyMap(),
) : AutoCloseable {
    private val lock = Any()
    private val server = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
    private val clients = mutableListOf<Socket>()
    private val acceptThread = Thread(::acceptLoop, "elm327-stand-in").apply { isDaemon = true; start() }

    // Vehicle state
    @Volatile var vin: String = vin
    @Volatile var rpm: Int = 800
    @Volatile var speedKmh: Int = 0
    @Volatile var coolantC: Int = 83
    @Volatile var batteryVolts: Double = 13.9
    /** The car's ECUs sleep: no Mode 01 answer (NO DATA) while set. */
    @Volatile var asleep: Boolean = false
    private val stored = storedCodes.toMutableList()
    private val pending = pendingCodes.toMutableList()
    private val permanent = permanentCodes.toMutableList()
    /** BMW modules by ECU address, each with its stored codes: 3-byte code in hex to status byte. */
    private val bmwModules = bmwModuleCodes.mapValuesTo(mutableMapOf()) { it.value.toMutableMap() }
    /** Further UDS ECUs by request address (7E1 ...), each with its stored codes. */
    private val udsModules = udsModuleCodes.mapValuesTo(sortedMapOf()) { it.value.toMutableList() }
    /** Consecutive frames of a BMW answer, sent on the tester's flow control. */
    private var pendingBmwFrames = emptyList<String>()

    /** Commands received, in order, as the adapter saw them (trimmed, upper case); read safely while it grows. */
    val received: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private val pidSource = SimulatedElm327Transport(
        rpm = { rpm },
        speed = { speedKmh },
        coolant = { coolantC },
        voltage = { batteryVolts },
    )

    // Adapter settings (ATZ / ATD defaults)
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var header = "7DF"
    private var autoFormat = true

    val port: Int get() = server.localPort
    val endpoint: String get() = "127.0.0.1:$port"

    fun storedCodes(): List<String> = synchronized(lock) { stored.toList() }
    fun pendingCodes(): List<String> = synchronized(lock) { pending.toList() }
    fun setStoredCodes(codes: List<String>) = synchronized(lock) { stored.clear(); stored += codes }
    fun setPendingCodes(codes: List<String>) = synchronized(lock) { pending.clear(); pending += codes }
    fun bmwModuleCodes(address: Int): Map<String, Int> = synchronized(lock) { bmwModules[address].orEmpty().toMap() }
    fun udsModuleCodes(requestAddress: Int): List<String> = synchronized(lock) { udsModules[requestAddress].orEmpty().toList() }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            synchronized(lock) { clients += socket }
            Thread({ serve(socket) }, "elm327-stand-in-client").apply { isDaemon = true; start() }
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = it.getInputStream()
                val output = it.getOutputStream()
                while (true) {
                    val line = readCommand(input) ?: return
                    val reply = synchronized(lock) { handle(line) }
                    output.write(reply.toByteArray(Charsets.ISO_8859_1))
                    output.flush()
                }
            }
        } catch (_: SocketException) {
        } finally {
            synchronized(lock) { clients -= socket }
        }
    }

    /** Reads up to a carriage return; null at end of stream. */
    private fun readCommand(input: InputStream): String? {
        val buffer = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            val c = b.toChar()
            if (c == '\r') return buffer.toString()
            if (c != '\n') buffer.append(c)
        }
    }

    /** Full reply to one command line: echo, answer lines, blank line and the '>' prompt. */
    private fun handle(rawLine: String): String {
        val command = rawLine.trim().uppercase(Locale.ROOT)
        received += command
        val eol = if (linefeeds) "\r\n" else "\r"
        val lines = if (command.isEmpty()) emptyList() else answer(command.replace(" ", ""))
        val echoed = if (echo) rawLine + eol else ""
        return echoed + lines.joinToString("") { it + eol } + eol + ">"
    }

    private fun answer(command: String): List<String> {
        if (command.startsWith("AT")) return listOf(atCommand(command.substring(2)))
        if (!command.all { it.isDigit() || it in 'A'..'F' } || command.length % 2 != 0) return listOf("?")
        val sent = command.chunked(2).map { it.toInt(16) }
        if (header == "6F1" && !autoFormat) return bmwFrame(sent)
        val bytes = if (autoFormat) sent else sent.drop(1).take(sent[0] and 0x0F)
        if (bytes.isEmpty()) return listOf("?")
        val other = header.toIntOrNull(16)?.let { udsModules[it]?.let { codes -> it to codes } }
        if (other != null) {
            val (address, codes) = other
            val payload = when (bytes[0]) {
                0x19, 0x14 -> uds(bytes, codes, mutableListOf())
                0x03 -> dtcResponse(0x43, codes)
                0x07, 0x0A -> dtcResponse(bytes[0] + 0x40, emptyList())
                else -> return listOf("NO DATA")
            }
            return frame(payload, address + 8)
        }
        if (bytes[0] == 0x19 || bytes[0] == 0x14) {
            if (header != "7DF" && header != "7E0") return listOf("NO DATA")
            return frame(uds(bytes, stored, pending))
        }
        if (header != "7DF" && header != "7E0" && header.length == 3 && header.startsWith("7E")) return listOf("NO DATA")
        val payload = when (bytes[0]) {
            0x01 -> if (asleep) null else mode01(command, bytes)
            0x03 -> dtcResponse(0x43, stored)
            0x04 -> {
                // Clears stored and pending codes and turns the MIL off; permanent codes stay
                // until the ECU itself sees the fault healed.
                stored.clear()
                pending.clear()
                listOf(0x44)
            }
            0x07 -> dtcResponse(0x47, pending)
            0x0A -> dtcResponse(0x4A, permanent)
            0x09 -> mode09(bytes)
            else -> null
        } ?: return listOf("NO DATA")
        // The functional 01 00 is answered by every emission ECU on the bus (responses 7E8-7EF).
        val emissionModules = udsModules.keys.filter { it in 0x7E0..0x7E7 }
        if (header == "7DF" && bytes == listOf(0x01, 0x00) && emissionModules.isNotEmpty()) {
            return frame(payload) + emissionModules.flatMap { frame(listOf(0x41, 0x00, 0x80, 0x00, 0x00, 0x01), it + 8) }
        }
        return frame(payload)
    }

    private fun atCommand(body: String): String = when {
        body == "Z" -> { resetSettings(); "ELM327 v1.5" }
        body == "D" -> { resetSettings(); "OK" }
        body == "I" -> "ELM327 v1.5"
        body == "@1" -> "OBDII to RS232 Interpreter"
        body == "RV" -> pidSource.transact("ATRV", 0).substringBefore('\r')
        body == "DPN" -> "A6"
        body == "DP" -> "AUTO, ISO 15765-4 (CAN 11/500)"
        body.startsWith("E") && body.length == 2 -> { echo = body[1] == '1'; "OK" }
        body.startsWith("L") && body.length == 2 -> { linefeeds = body[1] == '1'; "OK" }
        body.startsWith("S") && body.length == 2 && body[1] in "01" -> { spaces = body[1] == '1'; "OK" }
        body.startsWith("H") && body.length == 2 -> { headers = body[1] == '1'; "OK" }
        body.startsWith("SH") -> { header = body.substring(2); "OK" }
        body.startsWith("CAF") -> { autoFormat = body.endsWith("1"); "OK" }
        listOf("SP", "TP", "ST", "AT", "CAF", "SH", "AR", "WS", "PC", "M", "CFC", "FC", "CRA", "AL", "NL", "R", "MA", "BI")
            .any { body.startsWith(it) } -> "OK"
        else -> "?"
    }

    private fun resetSettings() {
        echo = true
        linefeeds = false
        spaces = true
        headers = false
        header = "7DF"
        autoFormat = true
    }

    /** One D-CAN frame from the tester: ECU address, PCI, data. */
    private fun bmwFrame(bytes: List<Int>): List<String> {
        val address = bytes[0]
        val codes = bmwModules[address] ?: return listOf("NO DATA")
        val pci = bytes.getOrNull(1) ?: return listOf("?")
        if (pci == 0x30) {
            // Flow control: the rest of the last answer.
            val frames = pendingBmwFrames
            pendingBmwFrames = emptyList()
            return frames.ifEmpty { listOf("NO DATA") }
        }
        if (pci shr 4 != 0) return listOf("NO DATA")
        val request = bytes.drop(2).take(pci and 0x0F)
        val answer = when (request.firstOrNull()) {
            // Stored codes whose status matches the mask, after the availability mask.
            0x19 -> if (request.getOrNull(1) == 0x02) {
                val mask = request.getOrElse(2) { 0xFF }
                listOf(0x59, 0x02, 0xFF) + codes.filterValues { it and mask != 0 }
                    .flatMap { (code, status) -> code.chunked(2).map { it.toInt(16) } + status }
            } else listOf(0x7F, 0x19, 0x12)
            0x22 -> if (request.drop(1) == listOf(0xF1, 0x90)) {
                listOf(0x62, 0xF1, 0x90) + vin.map { it.code and 0xFF }
            } else listOf(0x7F, 0x22, 0x31)
            null -> return listOf("NO DATA")
            else -> listOf(0x7F, request[0], 0x11)
        }
        val frames = if (answer.size <= 6) {
            listOf(listOf(answer.size) + answer)
        } else {
            listOf(listOf(0x10 or (answer.size shr 8), answer.size and 0xFF) + answer.take(5)) +
                answer.drop(5).chunked(6).mapIndexed { index, part -> listOf(0x20 or ((index + 1) and 0x0F)) + part }
        }
        // Each frame: tester address F1, PCI and data, padded to the 8 CAN bytes.
        val lines = frames.map { frame ->
            val data = (listOf(0xF1) + frame).let { it + List(8 - it.size) { 0xFF } }
            (if (headers) String.format(Locale.US, "%03X", 0x600 or address) + (if (spaces) " " else "") else "") + hex(data)
        }
        pendingBmwFrames = lines.drop(1)
        return lines.take(1)
    }

    /** One ECU's UDS answers: stored codes as confirmed DTCs (status 08), or a clear of them (and of its pending codes). */
    private fun uds(request: List<Int>, stored: MutableList<String>, pending: MutableList<String>): List<Int> = when {
        request[0] == 0x19 && request.getOrNull(1) == 0x02 ->
            listOf(0x59, 0x02, 0xFF) + stored.flatMap { encodeDtc(it) + listOf(0x00, 0x08) }
        request[0] == 0x14 -> {
            stored.clear()
            pending.clear()
            listOf(0x54)
        }
        else -> listOf(0x7F, request[0], 0x12)
    }

    private fun mode01(command: String, bytes: List<Int>): List<Int>? {
        if (bytes.size == 2 && bytes[1] == 0x01) {
            // Monitor status since codes cleared: MIL bit and stored code count in byte A.
            val a = (if (stored.isNotEmpty()) 0x80 else 0) or (stored.size and 0x7F)
            return listOf(0x41, 0x01, a, 0x07, 0x65, 0x00)
        }
        val reply = pidSource.transact(command, 0).substringBefore('\r').trim()
        if (reply == "NO DATA") return null
        return reply.split(' ').filter { it.isNotEmpty() }.map { it.toInt(16) }
    }

    private fun mode09(bytes: List<Int>): List<Int>? = when (bytes.getOrNull(1)) {
        // Supported Mode 09 PIDs: only 02 (VIN).
        0x00 -> listOf(0x49, 0x00, 0x40, 0x00, 0x00, 0x00)
        0x02 -> listOf(0x49, 0x02, 0x01) + vin.map { it.code and 0xFF }
        else -> null
    }

    // CAN form: response SID, code count, then two bytes per code.
    private fun dtcResponse(sid: Int, codes: List<String>): List<Int> =
        listOf(sid, codes.size) + codes.flatMap(::encodeDtc)

    /**
     * Formats one ECU's response (7E8 unless said), as ISO-TP single or multi-frame, as the ELM327 shows it:
     * with CAN formatting off, every frame with all 8 CAN data bytes, the ECU's padding included.
     */
    private fun frame(payload: List<Int>, responseId: Int = 0x7E8): List<String> {
        val padded = { frame: List<Int> -> if (autoFormat) frame else frame + List(8 - frame.size) { 0xAA } }
        if (payload.size <= 7) {
            return listOf(line(if (headers) padded(listOf(payload.size) + payload) else payload, headers, responseId))
        }
        val frames = mutableListOf(listOf(0x10 or (payload.size shr 8), payload.size and 0xFF) + payload.take(6))
        var rest = payload.drop(6)
        var sequence = 1
        while (rest.isNotEmpty()) {
            frames += listOf(0x20 or (sequence and 0x0F)) + rest.take(7)
            rest = rest.drop(7)
            sequence++
        }
        if (headers) return frames.map { line(padded(it), true, responseId) }
        // Without headers the ELM327 prints the length, then numbered frame payloads.
        val length = String.format(Locale.US, "%03X", payload.size)
        return listOf(length) + frames.mapIndexed { index, f ->
            "${(index and 0x0F).toString(16).uppercase(Locale.ROOT)}: " + hex(if (index == 0) f.drop(2) else f.drop(1))
        }
    }

    private fun line(bytes: List<Int>, withHeader: Boolean, responseId: Int = 0x7E8): String =
        (if (withHeader) String.format(Locale.US, "%03X", responseId) + (if (spaces) " " else "") else "") + hex(bytes)

    private fun hex(bytes: List<Int>): String =
        bytes.joinToString(if (spaces) " " else "") { String.format(Locale.US, "%02X", it and 0xFF) }

    override fun close() {
        runCatching { server.close() }
        synchronized(lock) { clients.toList() }.forEach { runCatching { it.close() } }
        acceptThread.join(1000)
    }

    companion object {
        /** "P0301" gives 03 01: letter in the top two bits (P, C, B, U), then the digits. */
        fun encodeDtc(code: String): List<Int> {
            val letter = "PCBU".indexOf(code[0].uppercaseChar())
            require(letter >= 0 && code.length == 5) { "Bad DTC: $code" }
            val value = (letter shl 14) or code.substring(1).toInt(16)
            return listOf(value shr 8, value and 0xFF)
        }
    }
}
