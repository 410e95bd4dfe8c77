package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.ObdTransport

// Sends the "0100" probe with the given timeout and returns the raw response; the authorization is
// passed along when one is given.
internal class ProbeBorrowResumeResponse(
    private val authorization: PhysicalWriteAuthorization?,
    private val activeTransport: ObdTransport,
    private val timeoutMs: Long
) {
    /**
     * Both branches send the same probe and timeout; only a non-null authorization is forwarded to
     * transact.
     */
    suspend operator fun invoke(): String = if (authorization == null)
        activeTransport.transact("0100", timeoutMs)
    else activeTransport.transact("0100", timeoutMs, authorization)
}
