package zenvolor.bt

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the id of the current connection session, or null while none is active.
 */
class ConnectionEvidenceContext {
    private val connectionSessionId = AtomicReference<String?>(null)

    fun beginConnectionSession() {
        // A fresh random id per call replaces any current one.
        connectionSessionId.set("connection-${UUID.randomUUID()}")
    }

    fun endConnectionSession() {
        // Null means no session is active.
        connectionSessionId.set(null)
    }

    fun currentConnectionSessionId(): String? = connectionSessionId.get()
}
