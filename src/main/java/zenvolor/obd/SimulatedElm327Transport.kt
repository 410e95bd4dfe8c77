/*
 * Simulates an ELM327 adapter in memory, with no device behind it. transact uppercases and trims
 * each command. It then tries, in order, the dropped-PID set, the response table, a fixed set of
 * mode 01 PIDs, and a multi-PID batch parser, and answers anything else with NO DATA. Sensor
 * values are read from the provider lambdas on every request, so changing providers change later
 * replies. After close, every transact call throws.
 */
package zenvolor.obd

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A simulated ELM327 transport that answers AT commands from a response table
 * and mode 01 PID requests with values taken from the supplied providers.
 */
class SimulatedElm327Transport(
    private val responses: Map<String, String> = DEFAULT_RESPONSES,
    private val rpm: () -> Int = { 800 },
    private val speed: () -> Int = { 0 },
    private val coolant: () -> Int = { 83 },
    private val maf: () -> Double = { 3.8 },
    private val throttle: () -> Int = { 20 },
    private val manifoldPressureKpa: () -> Int = { 65 },
    private val oilTemp: () -> Int = { 90 },
    private val fuelLevel: () -> Int = { 65 },
    private val voltage: () -> Double = { 13.9 },
    droppedPids: Set<String> = emptySet(),
) : ObdTransport {
    private var closed: Boolean = false
    // Stored uppercased so entries match the normalized command, for example "010C". The batch
    // parser checks the same set by prefixing each PID with "01".
    private val dropped: Set<String> = droppedPids.map { it.uppercase() }.toSet()

    val isClosed: Boolean
        get() = closed

    override fun transact(command: String, timeoutMs: Long): String {
        if (closed) throw IllegalStateException("Simulated transport is closed")
        val normalized = command.trim().uppercase()
        // Checked before the response table, so a dropped command answers NO DATA even if the
        // table has an entry for it.
        if (normalized in dropped) return "NO DATA\r\r>"

        // Table entries take precedence over the built-in PID replies, so a custom map can
        // override a PID such as "010C".
        responses[normalized]?.let { return it }
        val response: String? = when (normalized) {
            "0100" -> "41 00 08 19 80 01\r\r>"
            "010C" -> "41 0C ${rpmBytes()}\r\r>"
            "0105" -> "41 05 ${hexByte((coolant() + 40).coerceIn(0, 255))}\r\r>"
            "0110" -> "41 10 ${mafBytes()}\r\r>"
            "0111" -> "41 11 ${throttleByte()}\r\r>"
            "010D" -> "41 0D ${hexByte(speed().coerceIn(0, 255))}\r\r>"
            "010B" -> "41 0B ${hexByte(manifoldPressureKpa().coerceIn(0, 255))}\r\r>"
            "015C" -> "41 5C ${hexByte((oilTemp() + 40).coerceIn(0, 255))}\r\r>"
            "012F" -> "41 2F ${fuelLevelByte()}\r\r>"
            "0142" -> "41 42 ${voltageBytes()}\r\r>"
            "ATRV" -> "${String.format(Locale.US, "%.2f", voltage())}V\r\r>"
            "0120" -> "41 20 00 02 00 00\r\r>"
            "0140", "0160" -> "NO DATA\r\r>"
            else -> null
        }
        if (response != null) return response
        // Commands that match nothing above are retried as a multi-PID request before falling back
        // to NO DATA.
        return batchResponseFor(normalized) ?: "NO DATA\r\r>"
    }

    override fun close() {
        closed = true
    }

    // The value is four times the rpm, clamped to 16 bits. For example, 800 rpm gives 3200 =
    // 0x0C80, which is sent as "0C 80".
    private fun rpmBytes(): String = wordBytes((rpm() * 4).coerceIn(0, 0xFFFF))

    // Hundredths of a gram per second. The default 3.8 gives 380 = 0x017C, sent as "01 7C".
    private fun mafBytes(): String = wordBytes((maf() * 100).roundToInt().coerceIn(0, 0xFFFF))

    // Percent is scaled to 0–255. The default 20 gives 20*255/100 = 51, sent as "33".
    private fun throttleByte(): String = hexByte((throttle().coerceIn(0, 100) * 255 / 100.0).roundToInt().coerceIn(0, 255))

    private fun fuelLevelByte(): String = hexByte((fuelLevel().coerceIn(0, 100) * 255 / 100.0).roundToInt().coerceIn(0, 255))

    // Millivolts. The default 13.9 gives 13900 = 0x364C, sent as "36 4C".
    private fun voltageBytes(): String = wordBytes((voltage() * 1000).roundToInt().coerceIn(0, 0xFFFF))

    private fun wordBytes(value: Int): String = "${hexByte(value ushr 8)} ${hexByte(value and 0xFF)}"

    // Masking keeps the output to exactly two hex digits.
    private fun hexByte(value: Int): String = String.format(Locale.US, "%02X", value and 0xFF)

    private fun batchResponseFor(command: String): String? {
        // Accepts only "01" followed by two or more whole PID pairs. For example, "010C0D" with
        // the defaults yields "41 0C 0C 80 0D 00".
        if (!command.startsWith("01") || command.length < 6 || command.length % 2 != 0) return null
        var hasData = false
        val payload = buildList {
            add("41")
            command.drop(2).chunked(2).forEach { pid ->
                val value = simulatedValueBytes(pid) ?: return@forEach
                hasData = true
                add(pid)
                add(value)
            }
        }
        // If no requested PID produced a value, null sends the caller to the NO DATA fallback.
        return if (hasData) payload.joinToString(" ") + "\r\r>" else null
    }

    private fun simulatedValueBytes(pidHex: String): String? = when {
        "01${pidHex.uppercase()}" in dropped -> null
        pidHex.uppercase() == "0C" -> rpmBytes()
        pidHex.uppercase() == "05" -> hexByte((coolant() + 40).coerceIn(0, 255))
        pidHex.uppercase() == "10" -> mafBytes()
        pidHex.uppercase() == "11" -> throttleByte()
        pidHex.uppercase() == "0D" -> hexByte(speed().coerceIn(0, 255))
        pidHex.uppercase() == "0B" -> hexByte(manifoldPressureKpa().coerceIn(0, 255))
        pidHex.uppercase() == "5C" -> hexByte((oilTemp() + 40).coerceIn(0, 255))
        pidHex.uppercase() == "2F" -> fuelLevelByte()
        pidHex.uppercase() == "42" -> voltageBytes()
        else -> null
    }

    companion object {
        /**
         * Keys must equal the trimmed, uppercased command exactly, including inner spaces as in
         * "ATST 19".
         */
        val DEFAULT_RESPONSES: Map<String, String> = mapOf(
            "ATZ" to "ELM327 v1.5\r\r>",
            "ATE0" to "OK\r\r>",
            "ATL0" to "OK\r\r>",
            "ATS0" to "OK\r\r>",
            "ATH1" to "OK\r\r>",
            "ATAT2" to "OK\r\r>",
            "ATST 19" to "OK\r\r>",
            "ATSP0" to "OK\r\r>",
            "ATDPN" to "A6\r\r>",
            "ATSP6" to "OK\r\r>",
            "ATSP7" to "OK\r\r>",
        )
    }
}
