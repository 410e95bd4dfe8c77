package zenvolor.bt

import com.welrivex.dashobd.cable.SerialBytePipe
import com.welrivex.dashobd.link.DiagnosticLink

import zenvolor.obd.NativeLinkTransport

/**
 * A physical cable presented as an OBD transport. The phone speaks a raw byte
 * pipe, so this wrapper exposes no ELM text path — it is the [link] surface
 * over [SerialBytePipe].
 */
internal class CableObdTransport(
    override val link: DiagnosticLink,
    private val pipe: SerialBytePipe,
) : NativeLinkTransport {
    /**
     * Always throws, so any ELM-text caller fails fast; all traffic must go through link.
     */
    override fun transact(command: String, timeoutMs: Long): String =
        throw UnsupportedOperationException("native cable has no ELM command surface; use link")

    /**
     * Closes only the pipe; link is not closed here.
     */
    override fun close() {
        pipe.close()
    }
}
