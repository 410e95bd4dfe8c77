/*
 * Identifies where a value came from by protocol, identifier and ECU.
 */
package com.welrivex.dashobd.regulated

data class RegulatedSource(val protocol: String, val identifier: String, val ecu: String)
