package com.welrivex.dashobd.connection

/**
 * Optional transport capability that classifies the last `read()` failure as a
 * timeout or an exception. Kept separate from [DiagnosticTransport].
 */
interface TransportFailureSignal {
    /**
     * The result is nullable, so callers must handle no failure kind being reported.
     */
    fun consumeLastFailure(): TransportFailureKind?
}
