/*
 * Builds a callback that stores each authorization it gets in the atomic reference, replacing the
 * last.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

import java.util.concurrent.atomic.AtomicReference

private fun authorizationSink(
    ref: AtomicReference<PhysicalWriteAuthorization>,
): (PhysicalWriteAuthorization) -> Unit = { authorization -> ref.set(authorization) }
