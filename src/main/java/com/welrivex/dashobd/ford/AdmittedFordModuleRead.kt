package com.welrivex.dashobd.ford

import com.welrivex.dashobd.uds.AdmittedUdsRequestContext

/**
 * A Ford module admitted for a read pass, carrying the request contexts that authorize it:
 * an optional session request (null when the module needs none) and the DTC request.
 */
data class AdmittedFordModuleRead(
    val module: FordModule,
    val sessionRequest: AdmittedUdsRequestContext?,
    val dtcRequest: AdmittedUdsRequestContext,
)
