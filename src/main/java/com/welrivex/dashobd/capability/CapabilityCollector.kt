/*
 * Collects capability findings from the adapter handshake, the adapter profile, the transport and
 * individual diagnostic operations into one report. Every record call appends an entry stamped
 * with a rising sequence number, and the report context (adapter name, identifier, transport,
 * protocol label) is updated alongside. buildReport then keeps only the newest entry per domain
 * and name. Call order matters: recordAdapterProfile skips adapter rows that already exist, while
 * a later handshake appends rows that supersede earlier profile rows.
 */
package com.welrivex.dashobd.capability

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.adapter.AdapterHandshakeResult
import com.welrivex.dashobd.adapter.CapabilityEvidence
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.format.toHexUpper
import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import com.welrivex.dashobd.uds.UdsNegativeResponse

class CapabilityCollector {
    /**
     * Report metadata merged field by field across calls; each record method replaces only the
     * fields it knows about.
     */
    private var context: ReportContext = ReportContext()
    /**
     * Append-only log, except that recordHandshake removes PROTOCOL rows; duplicates are resolved
     * in buildReport, not here.
     */
    private val recordedEntries = ArrayList<RecordedEntry>()
    /**
     * Post-incremented per entry, so the first entry gets 0 and a higher number always means
     * recorded later.
     */
    private var sequence: Long = 0

    fun recordHandshake(result: AdapterHandshakeResult) {
        // A non-null handshake identity overrides any earlier adapter name; a null identity keeps
        // the existing one.
        context = context.copy(adapterName = result.identity ?: context.adapterName)
        // These five adapter rows are appended on every handshake, so repeated handshakes leave
        // the newest result in the report.
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "ELM AT commands",
            status = toStatus(result.adapterResponsive),
            reason = noSupportReason(result.adapterResponsive, "Handshake did not confirm adapter responsiveness."),
        )
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "Headers mode",
            status = toStatus(result.headersModeCapable),
            reason = noSupportReason(result.headersModeCapable, "Handshake did not confirm headers mode."),
        )
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "CAN 11-bit",
            status = toStatus(result.can11BitCapable),
            reason = noSupportReason(result.can11BitCapable, "Handshake did not confirm 11-bit CAN."),
        )
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "CAN 29-bit",
            status = toStatus(result.can29BitCapable),
            reason = noSupportReason(result.can29BitCapable, "Handshake did not confirm 29-bit CAN."),
        )
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "Long frames",
            status = toStatus(result.longFramesCapable),
            reason = noSupportReason(result.longFramesCapable, "Handshake did not confirm long-frame support."),
        )

        val detectedProtocol = result.detectedProtocol
        // Protocol rows are named after the detected family, so a new handshake would not replace
        // an older row with a different family name; clearing the domain first leaves only this
        // handshake's protocol row.
        recordedEntries.removeAll { it.entry.domain == CapabilityDomain.PROTOCOL }
        if (detectedProtocol == null) {
            // The detail here is the attempt count "0" to match the unconfirmed branch below.
            recordCapability(
                domain = CapabilityDomain.PROTOCOL,
                name = "Protocol",
                status = CapabilityStatus.UNSUPPORTED,
                reason = "No vehicle response on any probed protocol - ignition off or not connected.",
                detail = 0.toString(),
            )
            // Returning here leaves context.detectedProtocol at whatever an earlier handshake set.
            return
        }

        // Enum name with underscores turned into spaces, e.g. a family named A_B is shown as "A
        // B".
        val protocolFamilyLabel = displayProtocolFamily(detectedProtocol.family)
        context = context.copy(detectedProtocol = protocolFamilyLabel)
        val protocolName = "Protocol: $protocolFamilyLabel"
        if (detectedProtocol.vehicleConfirmed) {
            recordCapability(
                domain = CapabilityDomain.PROTOCOL,
                name = protocolName,
                status = CapabilityStatus.SUPPORTED,
                detail = detectedProtocol.elmProtocolNumber?.toString(),
            )
        } else {
            // A protocol was picked but the vehicle never confirmed it; the detail gives how many
            // attempts were made.
            recordCapability(
                domain = CapabilityDomain.PROTOCOL,
                name = protocolName,
                status = CapabilityStatus.UNSUPPORTED,
                reason = "No vehicle response on any probed protocol - ignition off or not connected.",
                detail = detectedProtocol.attempts.size.toString(),
            )
        }
    }

    fun recordAdapterProfile(profile: AdapterCapabilityProfile) {
        // Name and identifier merge in opposite directions: an existing adapter name wins over the
        // profile's, while a non-null profile identifier replaces the stored one.
        context = context.copy(
            adapterName = context.adapterName ?: profile.adapterName,
            adapterIdentifier = profile.adapterIdentifier ?: context.adapterIdentifier,
        )
        // Score bands: 70..100 is SUPPORTED, 25..69 DEGRADED, anything else (including negatives
        // or values above 100) UNSUPPORTED; e.g. 50 gives DEGRADED with the clone warning. This
        // row is always appended, so the latest profile's score wins.
        recordCapability(
            domain = CapabilityDomain.ADAPTER,
            name = "Adapter quality",
            status = when (profile.cloneQualityScore) {
                in 70..100 -> CapabilityStatus.SUPPORTED
                in 25..69 -> CapabilityStatus.DEGRADED
                else -> CapabilityStatus.UNSUPPORTED
            },
            reason = when (profile.cloneQualityScore) {
                in 70..100 -> null
                in 25..69 -> "Low-quality clone; enhanced diagnostics may be unreliable."
                else -> "Adapter unsupported/unstable."
            },
        )
        // Each of these rows is written only if no entry with the same domain and name exists yet,
        // so handshake results and the first profile's values are kept.
        recordProfileCapability(
            profile.elmAtEvidence,
            CapabilityDomain.ADAPTER,
            "ELM AT commands",
            "Adapter profile did not confirm AT command support.",
        )
        recordProfileCapability(
            profile.headersEvidence,
            CapabilityDomain.ADAPTER,
            "Headers mode",
            "Adapter profile did not confirm headers mode.",
        )
        recordProfileCapability(
            profile.can11BitEvidence,
            CapabilityDomain.ADAPTER,
            "CAN 11-bit",
            "Adapter profile did not confirm 11-bit CAN.",
        )
        recordProfileCapability(
            profile.can29BitEvidence,
            CapabilityDomain.ADAPTER,
            "CAN 29-bit",
            "Adapter profile did not confirm 29-bit CAN.",
        )
        recordProfileCapability(
            profile.isoTpEvidence,
            CapabilityDomain.ADAPTER,
            "ISO-TP",
            "Adapter profile did not confirm ISO-TP support.",
        )
        recordProfileCapability(
            profile.longFramesEvidence,
            CapabilityDomain.ADAPTER,
            "Long frames",
            "Adapter profile did not confirm long-frame support.",
        )
        recordProfileCapability(
            profile.supportsEnhancedDiagnostics,
            CapabilityDomain.ADAPTER,
            "Enhanced diagnostics",
            "Adapter profile did not confirm enhanced diagnostics.",
        )
    }

    /**
     * The context keeps only the latest transport type, while each transport type gets its own row
     * name.
     */
    fun recordTransport(type: TransportType, connected: Boolean, note: String? = null) {
        context = context.copy(transport = type.name)
        recordCapability(
            domain = CapabilityDomain.TRANSPORT,
            name = "Transport: ${type.name}",
            status = toStatus(connected),
            reason = if (connected) null else note ?: "Transport disconnected.",
        )
    }

    fun recordOperation(name: String, moduleId: String?, status: CapabilityStatus, reason: String? = null) {
        recordCapability(
            domain = CapabilityDomain.OPERATION,
            name = operationName(name, moduleId),
            status = status,
            reason = reason,
        )
    }

    /**
     * Status and reason come from CapabilityReason.forNegative; the detail carries the raw NRC
     * formatted as two-digit uppercase hex via toHexUpper.
     */
    fun recordFailedOperation(name: String, moduleId: String?, response: UdsNegativeResponse) {
        val (status, reason) = CapabilityReason.forNegative(response)
        recordCapability(
            domain = CapabilityDomain.OPERATION,
            name = operationName(name, moduleId),
            status = status,
            reason = reason,
            detail = "NRC 0x${response.nrcCode.toHexUpper(2)}",
        )
    }

    fun buildReport(): CapabilityReport {
        // Keep only the most recently recorded entry per (domain, name).
        val mostRecent = recordedEntries
            .groupBy { it.entry.domain to it.entry.name }
            .values
            .map { entries -> entries.maxBy { it.sequence } }
        // Sort order is domain declaration order, then status declaration order, then recording
        // order as a stable tiebreak.
        return CapabilityReport(
            context = context,
            entries = mostRecent
                .sortedWith(
                    compareBy<RecordedEntry>(
                        { it.entry.domain.ordinal },
                        { it.entry.status.ordinal },
                        { it.sequence },
                    ),
                )
                .map { it.entry },
        )
    }

    /**
     * Evidence overload: UNKNOWN maps to UNKNOWN status but still carries the unsupported reason,
     * since only SUPPORTED clears the reason.
     */
    private fun recordProfileCapability(
        evidence: CapabilityEvidence,
        domain: CapabilityDomain,
        name: String,
        unsupportedReason: String,
    ) {
        // First-writer-wins check across all earlier entries, whichever method recorded them.
        if (hasRecorded(domain, name)) return
        val status = when (evidence) {
            CapabilityEvidence.SUPPORTED -> CapabilityStatus.SUPPORTED
            CapabilityEvidence.UNSUPPORTED -> CapabilityStatus.UNSUPPORTED
            CapabilityEvidence.UNKNOWN -> CapabilityStatus.UNKNOWN
        }
        val reason = if (evidence == CapabilityEvidence.SUPPORTED) null else unsupportedReason
        recordCapability(
            domain = domain,
            name = name,
            status = status,
            reason = reason,
        )
    }

    /**
     * Boolean overload used for enhanced diagnostics; same skip rule as the evidence overload.
     */
    private fun recordProfileCapability(
        supported: Boolean,
        domain: CapabilityDomain,
        name: String,
        unsupportedReason: String,
    ) {
        if (hasRecorded(domain, name)) return
        recordCapability(
            domain = domain,
            name = name,
            status = toStatus(supported),
            reason = noSupportReason(supported, unsupportedReason),
        )
    }

    private fun recordCapability(
        domain: CapabilityDomain,
        name: String,
        status: CapabilityStatus,
        reason: String? = null,
        detail: String? = null,
    ) {
        // Single write path for every entry, so every row gets a unique sequence number.
        recordedEntries += RecordedEntry(
            entry = CapabilityEntry(
                domain = domain,
                name = name,
                status = status,
                reason = reason,
                detail = detail,
            ),
            sequence = sequence++,
        )
    }

    /**
     * Linear scan over all recorded entries.
     */
    private fun hasRecorded(domain: CapabilityDomain, name: String): Boolean = recordedEntries.any {
        it.entry.domain == domain && it.entry.name == name
    }

    /**
     * Appends the trimmed module id in parentheses, e.g. "Read" with " 01 " becomes "Read (01)"; a
     * null or blank id gives the bare name, which shares a row with other blank-module calls.
     */
    private fun operationName(name: String, moduleId: String?): String {
        val module = moduleId?.trim().orEmpty()
        if (module.isEmpty()) return name
        return "$name ($module)"
    }

    private fun toStatus(supported: Boolean): CapabilityStatus = if (supported) {
        CapabilityStatus.SUPPORTED
    } else {
        CapabilityStatus.UNSUPPORTED
    }

    /**
     * Null reason whenever the capability is supported, so supported rows never show an
     * explanation.
     */
    private fun noSupportReason(supported: Boolean, reason: String): String? = if (supported) null else reason

    private fun displayProtocolFamily(family: DiagnosticProtocolFamily): String = family.name.replace('_', ' ')

    /**
     * Pairs an entry with its recording order, used both to pick the newest duplicate and to order
     * rows within the same domain and status.
     */
    private data class RecordedEntry(
        val entry: CapabilityEntry,
        val sequence: Long,
    )
}
