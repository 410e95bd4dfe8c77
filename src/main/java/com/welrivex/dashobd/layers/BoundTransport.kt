/*
 * Holds a transport together with the write authorization that goes with it.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

internal class BoundTransport(
    val transport: DiagnosticTransport,
    val generationAuthorization: PhysicalWriteAuthorization,
)
