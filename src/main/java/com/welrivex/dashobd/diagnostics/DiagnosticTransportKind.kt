/*
 * Lists the two transport kinds; session facts default to Elm.
 */
package com.welrivex.dashobd.diagnostics

enum class DiagnosticTransportKind {
    Elm,
    NativeBmw
}
