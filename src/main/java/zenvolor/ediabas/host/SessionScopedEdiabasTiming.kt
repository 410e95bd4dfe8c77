/*
 * Chooses a per-request deadline in milliseconds. The first ReadOnly or ApprovedDestructive
 * request of the currently open session gets firstJobMillis until a terminal completion for that
 * session is reported. Every other request gets steadyStateMillis. Callers report opened, then
 * terminalCompleted, then closed or clear, and all state sits behind one lock.
 */
package zenvolor.ediabas.host

internal class SessionScopedEdiabasTiming(
    private val firstJobMillis: Long,
    private val steadyStateMillis: Long
) {
    private val gate = Any()
    private var openSession: EdiabasHostSessionDescriptor? = null
    private var firstJobTerminalCompleted = false

    init {
        // The constructor throws IllegalArgumentException unless first > steady > 0, as with 5000
        // and 1000.
        require(firstJobMillis > steadyStateMillis)
        require(steadyStateMillis > 0)
    }

    fun opened(session: EdiabasHostSessionDescriptor) = synchronized(gate) {
        openSession = session
        firstJobTerminalCompleted = false
    }

    fun deadlineFor(request: EdiabasHostRequest): Long = synchronized(gate) {
        val scoped = request as? EdiabasHostSessionRequest
        val firstReadWrite = (request is EdiabasHostRequest.ReadOnly ||
            request is EdiabasHostRequest.ApprovedDestructive) &&
            scoped?.session == openSession &&
            !firstJobTerminalCompleted
        if (firstReadWrite) firstJobMillis else steadyStateMillis
    }

    fun terminalCompleted(request: EdiabasHostRequest) = synchronized(gate) {
        val session = (request as? EdiabasHostSessionRequest)?.session
        // Completions for another session or for none are ignored, so a stale session cannot end
        // the current session's first-job window.
        if (session != null && session == openSession) firstJobTerminalCompleted = true
    }

    fun closed(session: EdiabasHostSessionDescriptor) = synchronized(gate) {
        // A late close of an earlier session leaves the current session's state untouched.
        if (session == openSession) {
            openSession = null
            firstJobTerminalCompleted = false
        }
    }

    fun clear() = synchronized(gate) {
        openSession = null
        firstJobTerminalCompleted = false
    }
}
