package com.welrivex.dashobd.obd

import com.welrivex.dashobd.uds.AdmittedUdsRequestContext

/**
 * UDS request contexts for the stored, pending and permanent DTC reads of one Generic DTC refresh.
 */
data class GenericDtcDispatchRequests(
    val stored: AdmittedUdsRequestContext,
    val pending: AdmittedUdsRequestContext,
    val permanent: AdmittedUdsRequestContext,
)
