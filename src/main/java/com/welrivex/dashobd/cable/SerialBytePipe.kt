package com.welrivex.dashobd.cable

import java.io.IOException

/**
 * A raw serial byte link to the cable. Framing lives in [CableTelegram]; this carries opaque
 * byte blocks.
 */
interface SerialBytePipe : AutoCloseable {
    /** Writes [bytes] within [timeoutMs]; throws on failure. */
    @Throws(IOException::class)
    fun write(bytes: ByteArray, timeoutMs: Long)

    /**
     * Reads whatever is available within [timeoutMs]. Returns what arrived; an empty array means
     * the timeout elapsed with nothing more to read. May return a partial frame — the caller
     * reassembles using [CableTelegram.frameLength].
     */
    @Throws(IOException::class)
    fun read(timeoutMs: Long): ByteArray

    /** Drops any buffered input; used before a request so a stale reply is not mistaken for it. */
    fun purge()

    /**
     * Bounded purge: drops buffered input within [timeoutMs]. Pipes that do not support it
     * throw [CableLinkException].
     */
    @Throws(CableLinkException::class)
    fun purge(timeoutMs: Long) {
        throw CableLinkException("This serial pipe does not support bounded purge")
    }
}
