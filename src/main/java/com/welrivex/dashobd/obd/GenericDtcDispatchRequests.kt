package com.welrivex.dashobd.obd

import com.welrivex.dashobd.uds.Task11UdsRequestContext

/**
 * UDS request contexts for the stored, pending and permanent DTC reads of one Generic DTC refresh.
 */
data class GenericDtcDispatchRequests(
    val stored: Task11UdsRequestContext,
    val pending: Task11UdsRequestContext,
    val permanent: Task11UdsRequestContext,
)
