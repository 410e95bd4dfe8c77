/*
 * Value record of session facts: adapter and vehicle profiles, either possibly null, plus
 * responder evidence and the transport kind.
 */
package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.layers.ResponderEvidence
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * Only both profiles must be passed; others default to no evidence, session id 0 and Elm.
 */
data class DiagnosticSessionFacts(
    val adapterProfile: AdapterCapabilityProfile?,
    val vehicleProfile: VehicleProfile?,
    val responderEvidence: List<ResponderEvidence> = emptyList(),
    val connectionSessionId: Long = 0,
    val elmResponderEvidence: ElmResponderEvidence = ElmResponderEvidence.None,
    val transportKind: DiagnosticTransportKind = DiagnosticTransportKind.Elm
)
