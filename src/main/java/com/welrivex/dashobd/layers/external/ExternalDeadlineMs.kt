package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * A bounded external-session deadline, in milliseconds.
 *
 * @property value the deadline in ms, in 1..120000.
 */
@JvmInline
@Serializable
value class ExternalDeadlineMs(val value: Long) {
    init {
        // Zero and negative deadlines are rejected; the upper bound of 120000 ms is two minutes.
        require(value in 1L..120000L) {
            "External deadline must be between 1 and 120000 ms, was $value."
        }
    }
}
