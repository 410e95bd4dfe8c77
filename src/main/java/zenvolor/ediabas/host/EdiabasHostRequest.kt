/*
 * Defines the closed set of requests the EDIABAS host accepts, each an immutable data value built
 * directly or through the companion's forwarding factories. Open, ReadOnly, ApprovedDestructive
 * and Close override a session descriptor from the session-request type, while installing
 * user-supplied data carries none.
 */
package zenvolor.ediabas.host

/** Requests handled by the EDIABAS host. */
sealed interface EdiabasHostRequest {
    /**
     * The only variant without a session; it implements the outer interface directly.
     */
    data class InstallUserSuppliedData(val archiveUri: String, val corpusFingerprint: String) : EdiabasHostRequest
    data class Open(override val session: EdiabasHostSessionDescriptor) : EdiabasHostSessionRequest
    data class ReadOnly(
        override val session: EdiabasHostSessionDescriptor,
        val sgbd: String,
        val job: String,
        val arguments: List<String> = emptyList(),
    ) : EdiabasHostSessionRequest
    /**
     * Data-class equality compares every field, with arguments compared by content, so two
     * identical destructive requests are equal.
     */
    data class ApprovedDestructive(
        override val session: EdiabasHostSessionDescriptor,
        val operation: EdiabasApprovedDestructiveOperation,
        val targetModuleId: String,
        val sgbd: String,
        val job: String,
        val arguments: List<String> = emptyList(),
    ) : EdiabasHostSessionRequest
    data class Close(override val session: EdiabasHostSessionDescriptor) : EdiabasHostSessionRequest

    /**
     * Each factory only forwards its parameters, in the same order, to the matching constructor.
     */
    companion object {
        fun open(session: EdiabasHostSessionDescriptor): Open = Open(session)
        fun readOnly(descriptor: EdiabasHostSessionDescriptor, sgbd: String, job: String, arguments: List<String> = emptyList()): ReadOnly = ReadOnly(descriptor, sgbd, job, arguments)
        /**
         * The moduleId parameter fills targetModuleId, and omitted arguments become an empty list
         * rather than null.
         */
        fun approvedDestructive(descriptor: EdiabasHostSessionDescriptor, operation: EdiabasApprovedDestructiveOperation, moduleId: String, sgbd: String, job: String, arguments: List<String> = emptyList()): ApprovedDestructive = ApprovedDestructive(descriptor, operation, moduleId, sgbd, job, arguments)
        fun close(session: EdiabasHostSessionDescriptor): Close = Close(session)
        fun installUserSuppliedData(archiveUri: String, corpusFingerprint: String): InstallUserSuppliedData = InstallUserSuppliedData(archiveUri, corpusFingerprint)
    }
}
