package zenvolor.obd

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/** Sends one request to the adapter and returns the response text. */
interface ObdTransport : AutoCloseable {
    /**
     * Authorizes a physical write before sending the command.
     */
    fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        // If authorization throws, the command is never sent.
        authorization.authorizePhysicalWrite()
        return transact(command, timeoutMs)
    }

    /**
     * The timeout defaults to 10 seconds when omitted.
     */
    fun transact(command: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS): String

    override fun close()

    companion object { const val DEFAULT_TIMEOUT_MS = 10_000L }
}
