/*
 * Pairs a mode outcome with its decoded codes and raw response, both empty by default.
 */
package com.welrivex.dashobd.obd

data class GenericDtcModeResult(
    val outcome: GenericDtcModeOutcome,
    val codes: List<String> = emptyList(),
    val rawResponse: String = "",
)
