/*
 * Interface exposing only the diagnostic path a UDS binding applies to.
 */
package com.welrivex.dashobd.regulated

interface VerifiedRegulatedUdsBinding {
    val path: RegulatedDiagnosticPath
}
