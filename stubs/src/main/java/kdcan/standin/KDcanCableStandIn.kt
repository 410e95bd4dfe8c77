// Stand-in for a BMW K+D-CAN USB cable (an FTDI serial cable in D-CAN mode) plugged into a BMW. It
// listens on 127.0.0.1 and plays the cable's serial side: every byte written to the cable is echoed
// back, and each complete telegram ([0x80 | length][target][source][payload][checksum], the long
// form [0x80][target][source][length][payload][checksum]; the checksum is the byte sum) addressed to
// one of its ECUs is answered from that ECU's own state, from the ECU to the tester (F1):
// 3E tester present (7E), 22 ReadDataByIdentifier (F190 the VIN, else the ECU's data identifiers,
// unsigned big-endian), 19 02 ReadDTCInformation from its stored codes, 14 ClearDiagnosticInformation.
// Other services get 7F <sid> 11, unknown identifiers 7F 22 31; a telegram to no ECU gets no answer.
// A test's USB shadow carries the app's bulk transfers to and from its socket.
package kdcan.standin

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class KDcanCableStandIn(
    vin: String = "WBAFE41080LZ12345",
    /** ECUs by address, each with its stored codes: 3-byte code in hex to status byte. */
    ecuCodes: Map<Int, Map<String, Int>> = mapOf(0x12 to emptyMap()),
) : AutoCloseable {
    private val lock = Any()
    private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    private val codes = ecuCodes.mapValuesTo(mutableMapOf()) { it.value.toMutableMap() }
    private val dataIdentifiers = mutableMapOf<Pair<Int, Int>, Pair<Long, Int>>()

    @Volatile var vin: String = vin

    /** Telegrams received, as "target: payload" in hex (e.g. "12: 22 F1 90"). */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.localPort

    init {
        Thread(::acceptLoop, "kdcan-stand-in").apply { isDaemon = true; start() }
    }

    /** Sets the value an ECU reports for a data identifier, on [bytes] bytes. */
    fun setData(ecu: Int, identifier: Int, value: Long, bytes: Int = 2) = synchronized(lock) {
        dataIdentifiers[ecu to identifier] = value to bytes
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: IOException) { return }
            Thread({ serve(socket) }, "kdcan-stand-in-client").apply { isDaemon = true; start() }
        }
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                val input = it.getInputStream()
                val output = it.getOutputStream()
                val buffer = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(256)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) return
                    output.write(chunk, 0, count)
                    buffer.write(chunk, 0, count)
                    var pending = buffer.toByteArray()
                    while (pending.isNotEmpty()) {
                        val length = frameLength(pending) ?: break
                        if (length == 0) { pending = pending.copyOfRange(1, pending.size); continue }
                        val frame = pending.copyOfRange(0, length)
                        pending = pending.copyOfRange(length, pending.size)
                        answer(frame)?.let(output::write)
                    }
                    buffer.reset()
                    buffer.write(pending)
                    output.flush()
                }
            }
        } catch (_: IOException) {
        }
    }

    /** Length of the frame at the start of [bytes]; null until it is complete, 0 where none starts. */
    private fun frameLength(bytes: ByteArray): Int? {
        val first = bytes[0].toInt() and 0xFF
        if (first and 0x80 == 0) return 0
        if (bytes.size < 4) return null
        val length = if (first and 0x3F > 0) (first and 0x3F) + 4 else (bytes[3].toInt() and 0xFF) + 5
        if (bytes.size < length) return null
        return if (sum(bytes, length - 1) == bytes[length - 1].toInt() and 0xFF) length else 0
    }

    private fun sum(bytes: ByteArray, count: Int): Int = (0 until count).sumOf { bytes[it].toInt() and 0xFF } and 0xFF

    private fun answer(frame: ByteArray): ByteArray? {
        val first = frame[0].toInt() and 0xFF
        val target = frame[1].toInt() and 0xFF
        val payload = frame.copyOfRange(if (first and 0x3F > 0) 3 else 4, frame.size - 1).map { it.toInt() and 0xFF }
        received += "%02X: %s".format(target, payload.joinToString(" ") { "%02X".format(it) })
        val reply = synchronized(lock) {
            val stored = codes[target] ?: return null
            if (payload.isEmpty()) return null
            when (payload[0]) {
                0x3E -> listOf(0x7E)
                0x22 -> readData(target, payload)
                0x19 -> if (payload.getOrNull(1) == 0x02) {
                    listOf(0x59, 0x02, 0xFF) + stored.flatMap { (code, status) ->
                        listOf(code.substring(0, 2), code.substring(2, 4), code.substring(4, 6)).map { it.toInt(16) } + status
                    }
                } else listOf(0x7F, 0x19, 0x12)
                0x14 -> { stored.clear(); listOf(0x54) }
                else -> listOf(0x7F, payload[0], 0x11)
            }
        }
        return telegram(0xF1, target, reply)
    }

    private fun readData(ecu: Int, payload: List<Int>): List<Int> {
        if (payload.size < 3) return listOf(0x7F, 0x22, 0x13)
        val identifier = (payload[1] shl 8) or payload[2]
        val data = if (identifier == 0xF190) {
            vin.toByteArray(Charsets.US_ASCII).map { it.toInt() }
        } else {
            val (value, bytes) = dataIdentifiers[ecu to identifier] ?: return listOf(0x7F, 0x22, 0x31)
            (bytes - 1 downTo 0).map { ((value shr (8 * it)) and 0xFF).toInt() }
        }
        return listOf(0x62, payload[1], payload[2]) + data
    }

    private fun telegram(target: Int, source: Int, payload: List<Int>): ByteArray {
        val header = if (payload.size in 1..0x3F) listOf(0x80 or payload.size, target, source) else listOf(0x80, target, source, payload.size)
        val body = (header + payload).map { it.toByte() }.toByteArray()
        return body + sum(body, body.size).toByte()
    }

    override fun close() {
        server.close()
    }
}
