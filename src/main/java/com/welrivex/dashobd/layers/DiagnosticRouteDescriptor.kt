/*
 * Holds the transport, link, network, framing and route key that describe one diagnostic route.
 */
package com.welrivex.dashobd.layers

data class DiagnosticRouteDescriptor(
    val transport: String,
    val link: String,
    val network: String,
    val framing: String,
    val routeKey: String,
)
