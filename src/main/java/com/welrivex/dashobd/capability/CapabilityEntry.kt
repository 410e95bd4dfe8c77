package com.welrivex.dashobd.capability

import kotlinx.serialization.Serializable

/**
 * One named capability with its status and an optional reason and detail.
 */
@Serializable
data class CapabilityEntry(
    val domain: CapabilityDomain,
    val name: String,
    val status: CapabilityStatus,
    val reason: String? = null,
    val detail: String? = null,
)
