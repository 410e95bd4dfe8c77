/*
 * Single-method fun interface, so callers can pass a lambda that builds a DiagnosticLayer.
 */
package com.welrivex.dashobd.layers

fun interface DiagnosticLayerFactory {
    fun create(): DiagnosticLayer
}
