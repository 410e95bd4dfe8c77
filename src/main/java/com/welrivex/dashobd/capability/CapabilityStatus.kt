/*
 * Defines four serializable capability states, ranging from unsupported to supported.
 */
package com.welrivex.dashobd.capability

import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityStatus { UNSUPPORTED, DEGRADED, UNKNOWN, SUPPORTED }
