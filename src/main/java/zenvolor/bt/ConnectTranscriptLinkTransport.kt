/*
 * Pairs a diagnostic link with an existing ObdTransport so the pair satisfies NativeLinkTransport;
 * both transact overloads and close go unchanged to the delegate.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.link.DiagnosticLink

import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport

/**
 * The link is only exposed as a property; none of the transport methods here use it.
 */
class ConnectTranscriptLinkTransport internal constructor(
    override val link: DiagnosticLink,
    private val delegate: ObdTransport
) : NativeLinkTransport {
    override fun transact(command: String, timeoutMs: Long): String = delegate.transact(command, timeoutMs)
    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization): String =
        delegate.transact(command, timeoutMs, authorization)
    /**
     * Only the delegate is closed here; the link is left open.
     */
    override fun close() = delegate.close()
}
