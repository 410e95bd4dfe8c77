package com.welrivex.dashobd.connection

/**
 * A failed transport read for [command], tagged with the [kind] of failure.
 */
open class TransportReadFailedException(
    val command: String,
    val kind: TransportFailureKind
) : Exception("Transport read failed for '$command' ($kind)")
