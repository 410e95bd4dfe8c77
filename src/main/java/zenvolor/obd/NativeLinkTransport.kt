package zenvolor.obd

import com.welrivex.dashobd.link.DiagnosticLink

/** An ObdTransport backed by a native DiagnosticLink. */
interface NativeLinkTransport : ObdTransport {
    /**
     * Gives access to the native link alongside the text-based transact calls.
     */
    val link: DiagnosticLink
}
