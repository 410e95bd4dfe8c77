package zenvolor.ediabas.host

/** Immutable description of a host session, bound to its generation. */
data class EdiabasHostSessionDescriptor(
    val sessionId: String,
    val generation: Long,
    val vendor: EdiabasVendor,
    val provenTransport: EdiabasProvenTransport,
    val ecuDataDirectory: String
)
