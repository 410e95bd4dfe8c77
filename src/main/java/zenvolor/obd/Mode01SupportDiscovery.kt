/*
 * Works out which Mode 01 PIDs a vehicle supports by walking the chained support bitmaps. discover
 * decodes the caller's PID 00 reply, then requests 0120, 0140 and onward only while the previous
 * range marks the next range PID as supported. Results are merged and kept per responder address,
 * and a failed or unusable reply ends the walk with complete false.
 */
package zenvolor.obd

import java.util.Locale
import java.util.concurrent.CancellationException

object Mode01SupportDiscovery {

    data class DiscoveredSupport(
        val pids: Set<Int>,
        val complete: Boolean,
        val responderPids: Map<UInt?, Set<Int>> = emptyMap(),
    )

    fun supportedPidsFromBitmap(basePid: Int, bitmap: List<Int>): Set<Int> {
        /**
         * Fewer than four bytes is not a full 32-bit bitmap, so nothing is decoded.
         */
        if (bitmap.size < 4) return emptySet()
        val supported = mutableSetOf<Int>()
        bitmap.take(4).forEachIndexed { byteIndex, byteValue ->
            val bits = byteValue and 0xFF
            for (bitIndex in 0 until 8) {
                val mask = 1 shl (7 - bitIndex)
                if (bits and mask != 0) {
                    // The most significant bit of byte 0 is basePid+1 and the last bit of byte 3
                    // is basePid+32. For example, with base 0, byte 3 = 0x01 gives PID 0x20.
                    supported += basePid + byteIndex * 8 + bitIndex + 1
                }
            }
        }
        return supported
    }

    fun discover(
        transport: ObdTransport,
        base00Payload: List<Int>,
        base00Raw: String? = null,
        onCommand: (String) -> Unit = {},
    ): DiscoveredSupport {
        if (base00Payload.size < 4) {
            return DiscoveredSupport(emptySet(), complete = false)
        }
        val allSupported = mutableSetOf<Int>()
        val responderPids = mutableMapOf<UInt?, MutableSet<Int>>()
        // Returns false when neither the raw text nor the fallback yields a payload of at least
        // four bytes.
        fun addResponses(basePid: Int, raw: String?, fallbackPayload: List<Int>? = null): Boolean {
            val responses = raw?.let { ElmFrameParser.mode01ResponderPayloads(it, basePid) }
                ?.filter { it.payload.size >= 4 }
                .orEmpty()
                .ifEmpty {
                    // The fallback is used only when the raw text gives no usable frame, and it is
                    // recorded under a null source address.
                    fallbackPayload
                        ?.takeIf { it.size >= 4 }
                        ?.let { listOf(ElmFrameParser.Mode01ResponderPayload(null, it)) }
                        .orEmpty()
                }
            if (responses.isEmpty()) return false
            responses.forEach { response ->
                val supported = supportedPidsFromBitmap(basePid, response.payload.take(4))
                allSupported += supported
                responderPids.getOrPut(response.sourceAddress) { mutableSetOf() } += supported
            }
            return true
        }

        addResponses(0, base00Raw, base00Payload)

        var basePid = 0x20
        while (basePid <= 0xE0) {
            // Bit basePid of the previous range announces this range, so a clear bit ends
            // discovery as complete.
            if (!allSupported.contains(basePid)) break
            // For example, 0x40 gives "0140".
            val command = String.format(Locale.US, "01%02X", basePid)
            onCommand(command)
            val response = try {
                transport.transact(command, timeoutMs = 3_000)
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation is not turned into a partial
                // result.
                if (e is CancellationException) throw e
                return DiscoveredSupport(allSupported, complete = false, responderPids = responderPids.mapValues { it.value.toSet() })
            }
            if (!addResponses(basePid, response)) {
                return DiscoveredSupport(allSupported, complete = false, responderPids = responderPids.mapValues { it.value.toSet() })
            }
            basePid += 0x20
        }

        return DiscoveredSupport(allSupported, complete = true, responderPids = responderPids.mapValues { it.value.toSet() })
    }

    fun livePidsFor(support: DiscoveredSupport, candidates: List<CatalogPid>): List<CatalogPid> =
        candidates.filter { it.isActiveAssignable() && it.pid in support.pids }
}
