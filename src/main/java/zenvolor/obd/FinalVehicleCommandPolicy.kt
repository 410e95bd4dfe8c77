package zenvolor.obd

import com.welrivex.dashobd.layers.CommandFirewall
import com.welrivex.dashobd.layers.FinalPhysicalRequest
import com.welrivex.dashobd.layers.SmokePolicy

/**
 * Last guard before an assembled vehicle request is sent. ELM AT/ST utility
 * commands pass; every other request must clear [CommandFirewall] under the
 * given policy.
 */
internal fun requireAllowedFinalVehicleCommand(command: String, policy: SmokePolicy) {
    // Spaces are removed and case is ignored, so "at z" is treated as "ATZ".
    val compact = command.replace(" ", "").uppercase()
    // The whole string must match, with at least one char after the prefix; a bare "AT" goes to
    // the firewall.
    val utilityCommand = compact.matches(Regex("(?:AT|ST)[A-Z0-9@?]+"))
    if (utilityCommand) return
    // The firewall gets the original text, spaces included, one ISO-8859-1 byte per char.
    CommandFirewall.requireAllowed(
        FinalPhysicalRequest.ObdBytes(command.toByteArray(Charsets.ISO_8859_1)),
        policy,
    )
}
