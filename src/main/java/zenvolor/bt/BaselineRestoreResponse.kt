/*
 * Sends one fixed command over the active transport with a 250 ms timeout and returns its reply; a
 * null authorization selects the unauthorized overload.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

import zenvolor.obd.ObdTransport

internal class BaselineRestoreResponse(
    private val authorization: PhysicalWriteAuthorization?,
    private val active: ObdTransport,
    private val cmd: String
) {
    operator fun invoke(): String = authorization?.let { active.transact(cmd, 250L, it) } ?: active.transact(cmd, 250L)
}
