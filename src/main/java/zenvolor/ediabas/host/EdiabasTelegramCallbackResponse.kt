/*
 * Carries the outcome of one telegram callback, echoing the request's correlation id and session.
 * On success, telegram holds a copy of the reply and may be null; otherwise failure names the
 * cause.
 */
package zenvolor.ediabas.host

data class EdiabasTelegramCallbackResponse(
    val correlationId: Long,
    val session: EdiabasHostSessionDescriptor,
    val succeeded: Boolean,
    val telegram: ByteArray? = null,
    val failure: EdiabasTelegramFailure? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdiabasTelegramCallbackResponse) return false
        return correlationId == other.correlationId &&
            session == other.session &&
            succeeded == other.succeeded &&
            telegram contentEquals other.telegram &&
            failure == other.failure
    }

    override fun hashCode(): Int {
        var result = correlationId.hashCode()
        result = 31 * result + session.hashCode()
        result = 31 * result + succeeded.hashCode()
        // A null telegram or failure adds 0. This matches equals, where two null telegrams compare
        // equal through nullable contentEquals.
        result = 31 * result + (telegram?.contentHashCode() ?: 0)
        result = 31 * result + (failure?.hashCode() ?: 0)
        return result
    }
}
