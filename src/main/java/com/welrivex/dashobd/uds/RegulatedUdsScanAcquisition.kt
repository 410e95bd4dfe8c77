package com.welrivex.dashobd.uds

import com.welrivex.dashobd.regulated.RegulatedAvailability

/**
 * Regulated availability of a UDS scan, with the scan report when one was obtained.
 */
data class RegulatedUdsScanAcquisition(
    val availability: RegulatedAvailability,
    val report: UdsScanReport? = null,
)
