/*
 * Turns raw clear and reread replies into ClearAck and ModuleReread values. UDS results map status
 * by status, while OBD Mode 04 and Mode 03 replies are parsed from their raw text. A clear counts
 * as Accepted only on clear proof; refusals become Rejected and everything else Uncertain. A
 * reread that cannot be decoded becomes Invalid, so a failed read never yields a fault list.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.obd.ObdDtcResponseParser
import com.welrivex.dashobd.obd.ObdResponseParser
import com.welrivex.dashobd.uds.UdsClearResult
import com.welrivex.dashobd.uds.UdsClearStatus
import com.welrivex.dashobd.uds.UdsModuleResult
import com.welrivex.dashobd.uds.UdsModuleStatus

/**
 * Only OK is Accepted. ECU negatives and firewall denials are Rejected, and the remaining statuses
 * are Uncertain because none of them shows whether the clear took effect.
 */
internal fun UdsClearResult.toClearAck(): ClearAck = when (status) {
    UdsClearStatus.OK -> ClearAck.Accepted
    // An nrc of 127 prints as "NRC 0x7F"; a null nrc prints "??".
    UdsClearStatus.ECU_NEGATIVE -> ClearAck.Rejected("UDS clear refused (NRC 0x${nrc.toHex()})")
    UdsClearStatus.TIMEOUT -> ClearAck.Uncertain("No response to UDS clear")
    UdsClearStatus.ELM_OUTCOME -> ClearAck.Uncertain("Adapter returned a terminal clear outcome")
    UdsClearStatus.TRANSPORT_FAILURE -> ClearAck.Uncertain("Transport failed before the UDS clear outcome was known")
    UdsClearStatus.MALFORMED -> ClearAck.Uncertain("Malformed UDS clear response")
    UdsClearStatus.DENIED_BY_FIREWALL -> ClearAck.Rejected("UDS clear denied by safety policy")
    UdsClearStatus.OUTCOME_UNKNOWN -> ClearAck.Uncertain("Connection lost after UDS clear was transmitted")
}

internal fun UdsModuleResult.toModuleReread(): ModuleReread = when (status) {
    // NO_FAULTS is treated like OK, so the reread is Valid with the codes in faults.
    UdsModuleStatus.OK, UdsModuleStatus.NO_FAULTS -> ModuleReread.Valid(faults.map { it.code })
    UdsModuleStatus.NO_RESPONSE, UdsModuleStatus.TIMEOUT -> ModuleReread.Invalid("No response on post-clear reread")
    UdsModuleStatus.ADAPTER_REJECTED -> ModuleReread.Invalid("Adapter rejected the post-clear reread command")
    UdsModuleStatus.ECU_NEGATIVE -> ModuleReread.Invalid("ECU refused the post-clear reread")
    UdsModuleStatus.ELM_OUTCOME -> ModuleReread.Invalid(
        "Adapter returned ${note.ifBlank { "a terminal outcome" }}",
    )
    UdsModuleStatus.TRANSPORT_FAILURE -> ModuleReread.Invalid("Transport failed during post-clear reread")
    UdsModuleStatus.MALFORMED -> ModuleReread.Invalid("Malformed UDS response during post-clear reread")
    UdsModuleStatus.ERROR -> ModuleReread.Invalid(note.ifBlank { "Reread error" })
}

/** Upper-case hex of the value, or "??" when absent. */
private fun Int?.toHex(): String = this?.toString(16)?.uppercase() ?: "??"

/**
 * Classify a Mode 04 clear echo. "44" is the only success; "7F 04" is a real negative
 * response; anything else (NO DATA, junk, an empty echo) is Uncertain — never "cleared".
 */
internal fun classifyMode04ClearResponse(raw: String): ClearAck {
    if (ObdResponseParser.isNoData(raw)) return ClearAck.Uncertain("No response to Mode 04 clear")
    val bytes = ObdResponseParser.parseHexBytes(raw)
    // getOrNull keeps a trailing 7F from indexing past the end. The negative check runs before the
    // 0x44 check, so "7F 04 44" is Rejected, not Accepted.
    for (index in bytes.indices) {
        if (bytes[index] == 0x7F && bytes.getOrNull(index + 1) == 0x04) {
            return ClearAck.Rejected("Mode 04 clear refused")
        }
    }
    // A 0x44 in any position counts as success.
    if (0x44 in bytes) return ClearAck.Accepted
    return ClearAck.Uncertain("Unrecognized Mode 04 response")
}

/** Decode a Mode 03 reread; a NO DATA or undecodable reply is Invalid. */
internal fun classifyMode03RereadResponse(raw: String): ModuleReread {
    if (ObdResponseParser.isNoData(raw)) {
        return ModuleReread.Invalid("No Mode 03 response on reread")
    }
    // 0x43 is passed as the expected reply byte, and a null result marks the reply as undecodable.
    val decoded = ObdDtcResponseParser.decode(raw, 0x43)
        ?: return ModuleReread.Invalid("No valid Mode 03 response on reread")
    return ModuleReread.Valid(decoded)
}
