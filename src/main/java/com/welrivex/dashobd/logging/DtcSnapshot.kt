package com.welrivex.dashobd.logging

import kotlinx.datetime.Clock

/** Captured state of DTCs at a point in time. */
data class DtcSnapshot(
    val confirmedCodes:   List<String>,
    val pendingCodes:     List<String>,
    val permanentCodes:   List<String>,
    val capturedAt:       Long = Clock.System.now().toEpochMilliseconds()
)
