/*
 * Builds ObdTransport's transact from a raw write followed by a read up to the prompt, both using
 * the same timeout. The write goes through the overload that takes an authorization: it calls
 * authorizePhysicalWrite before the plain writeRaw, so an authorization that throws prevents the
 * write.
 */
package zenvolor.obd

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/**
 * ELM transport with raw firmware-level writes and prompt-terminated reads.
 */
interface RawObdTransport : ObdTransport {
    val hasPendingPrompt: Boolean get() = false

    fun writeRaw(command: String, timeoutMs: Long = 10_000)

    fun readRawUntilPrompt(): String = readRawUntilPrompt(10_000)

    fun readRawUntilPrompt(timeoutMs: Long): String

    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        writeRaw(command, timeoutMs, authorization)
        return readRawUntilPrompt(timeoutMs)
    }

    fun writeRaw(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ) {
        authorization.authorizePhysicalWrite()
        writeRaw(command, timeoutMs)
    }
}
