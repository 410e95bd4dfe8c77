/*
 * Holds serializable report context and capability entries, and exposes filtered views of the
 * unsupported and degraded entries.
 */
package com.welrivex.dashobd.capability

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityReport(
    val context: ReportContext,
    val entries: List<CapabilityEntry>,
) {
    /**
     * Recomputed on each read with no backing field, so serialization skips it.
     */
    val unsupported: List<CapabilityEntry>
        get() = entries.filter { it.status == CapabilityStatus.UNSUPPORTED }

    val degraded: List<CapabilityEntry>
        get() = entries.filter { it.status == CapabilityStatus.DEGRADED }
}
