/*
 * Carries one telegram to exchange, with its correlation id, session, response and raw flags and
 * an execution id that defaults to 0. The callback endpoint copies it with the app's session
 * before handing it to the exchange, or passes it unchanged to a cancellation sink.
 */
package zenvolor.ediabas.host

data class EdiabasTelegramCallbackRequest(
    val correlationId: Long,
    val session: EdiabasHostSessionDescriptor,
    val telegram: ByteArray,
    val expectResponse: Boolean,
    val isRaw: Boolean,
    val executionId: Long = 0L
) {
    /**
     * Overridden because a data class would compare the telegram array by reference; contentEquals
     * makes requests with equal bytes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdiabasTelegramCallbackRequest) return false
        return correlationId == other.correlationId &&
            session == other.session &&
            telegram.contentEquals(other.telegram) &&
            expectResponse == other.expectResponse &&
            isRaw == other.isRaw &&
            executionId == other.executionId
    }

    override fun hashCode(): Int {
        var result = correlationId.hashCode()
        result = 31 * result + session.hashCode()
        result = 31 * result + telegram.contentHashCode()
        result = 31 * result + expectResponse.hashCode()
        result = 31 * result + isRaw.hashCode()
        result = 31 * result + executionId.hashCode()
        return result
    }
}
