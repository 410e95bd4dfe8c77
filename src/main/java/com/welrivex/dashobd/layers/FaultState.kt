/*
 * Possible fault states, from ACTIVE and PENDING through HISTORY, plus UNKNOWN.
 */
package com.welrivex.dashobd.layers

enum class FaultState { ACTIVE, STORED_OR_CONFIRMED, PERMANENT, PENDING, HISTORY, UNKNOWN }
