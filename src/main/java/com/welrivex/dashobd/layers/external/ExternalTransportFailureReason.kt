package com.welrivex.dashobd.layers.external

/**
 * Structured reason for a transport-level failure.
 */
enum class ExternalTransportFailureReason { ENGINE_UNREACHABLE, CONNECTION_LOST, TIMED_OUT, CANCELLED, MALFORMED_RESPONSE }
