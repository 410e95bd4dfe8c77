package com.welrivex.dashobd.capability

import kotlinx.serialization.Serializable

/** What kind of thing is reporting: transport, adapter, protocol, or a specific operation. */
@Serializable
enum class CapabilityDomain { TRANSPORT, ADAPTER, PROTOCOL, OPERATION }
