/*
 * Drives the physical K-line wake-up sequences by toggling break on the serial pipe and waiting
 * through an injectable delay, so timing can be replaced. fastInit is a fixed low/high pulse.
 * slowInit clocks an address out at five baud, then switches to 9600 baud and reads three
 * handshake bytes.
 */
package com.welrivex.dashobd.cable

import kotlinx.coroutines.delay

/** Adapter-specific K-line entry sequences. */
class CableKLineInitializer(
    private val pipe: ControllableSerialBytePipe,
    private val timing: KLineDelay = object : KLineDelay {
        override suspend fun waitMillis(millis: Long) = delay(millis)
    }
) {
    /** ISO 14230 fast initialization: 25ms low and 25ms high at 10400 baud. */
    suspend fun fastInit() {
        pipe.purge()
        pipe.configureBaud(10400)
        pipe.setBreak(true)
        timing.waitMillis(25)
        pipe.setBreak(false)
        timing.waitMillis(25)
    }

    /** ISO 9141-2 5-baud address wake-up, 55 sync, then complemented second key byte echo. */
    suspend fun slowInit(address: Int, timeoutMs: Long): Pair<Int, Int> {
        require(address in 0..0xFF) { "K-line slow-init address must fit one byte" }
        pipe.purge()
        val bits = buildList {
            add(false)
            // Bits go out least significant first between a low start bit and a high stop bit;
            // 0x33 yields 1,1,0,0,1,1,0,0.
            repeat(8) { add(address and (1 shl it) != 0) }
            add(true)
        }
        for (bit in bits) {
            // Break holds the line low, so a 0 bit sets break. At 200ms per bit the ten bits take
            // two seconds.
            pipe.setBreak(!bit)
            timing.waitMillis(200)
        }
        pipe.setBreak(false)
        pipe.configureBaud(9600)
        val handshake = collect(3, timeoutMs)
        if (handshake[0].toInt() and 0xFF != 0x55) {
            throw CableLinkException("K-line slow init expected sync 55")
        }
        val keywordLow = handshake[1].toInt() and 0xFF
        val keywordHigh = handshake[2].toInt() and 0xFF
        // inv() flips all bits, so a key byte of 0x08 is answered with 0xF7.
        pipe.write(byteArrayOf(keywordHigh.inv().toByte()), timeoutMs)
        return keywordLow to keywordHigh
    }

    private fun collect(count: Int, timeoutMs: Long): ByteArray {
        var data = byteArrayOf()
        var remaining = timeoutMs
        while (data.size < count && remaining > 0) {
            val slice = remaining.coerceAtMost(50)
            data += pipe.read(slice)
            // The budget drops by the full slice even if the read returns early, so the loop makes
            // at most ceil(timeoutMs/50) reads. Surplus bytes are dropped by copyOf(count).
            remaining -= slice
        }
        if (data.size < count) throw CableLinkException("K-line slow init timed out waiting for sync/key bytes")
        return data.copyOf(count)
    }
}
