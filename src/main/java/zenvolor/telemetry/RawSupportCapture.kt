/*
 * A Runnable that captures one command/response exchange. It frames the pair, stamps it with
 * milliseconds since the enhanced session started, keeps it in a four-entry ring, and queues it
 * for the enhanced session.
 */
package zenvolor.telemetry

import android.os.SystemClock

internal class RawSupportCapture(
    private val binding: TelemetryRuntimeBinding,
    private val command: String,
    private val response: String?,
) : Runnable {
    override fun run() {
        try {
            if (!EnhancedRawCapture.mayCapture(binding.installation.store.read())) return
            val raw = EnhancedRawCapture.frame(command, response) ?: return
            // The offset is clamped at zero, so a start of 5000 with now at 4990 gives 0 rather
            // than -10.
            val offset = (SystemClock.elapsedRealtime() - binding.enhancedStartMs).coerceAtLeast(0L)
            if (!EnhancedRawCapture.mayCapture(binding.installation.store.read())) return
            // Keep only the four most recent exchanges.
            synchronized(binding.rawSupportLock) {
                if (binding.recentRawSupport.size == 4) binding.recentRawSupport.removeFirst()
                binding.recentRawSupport.addLast(raw to offset)
            }
            // Capture permission is checked again after storing. If it was withdrawn meanwhile,
            // the whole ring is emptied and nothing is queued.
            if (!EnhancedRawCapture.mayCapture(binding.installation.store.read())) {
                synchronized(binding.rawSupportLock) { binding.recentRawSupport.clear() }
                return
            }
            binding.installation.client.queueEnhancedExchange(
                binding.enhancedSessionId,
                raw,
                offset,
            )
        } catch (_: Throwable) {
        } finally {
            // This runs on every exit, including early returns and swallowed errors, so each run
            // lowers the pending count by exactly one.
            binding.pendingEnhancedCaptures.decrementAndGet()
        }
    }
}
