package zenvolor.bt

import zenvolor.obd.PidCommand

import java.util.LinkedHashSet
import java.util.Locale

/**
 * 30 seconds between automatic VIN read attempts.
 */
private const val AUTOMATIC_VIN_RETRY_COOLDOWN_MS = 30000L

private const val MAX_AUTOMATIC_VIN_ATTEMPTS = 2

private const val OBD_29_BIT_FUNCTIONAL_HEADER = "18 DB 33 F1"

/** Upper bound, in milliseconds, for draining a pending prompt before a borrow. */
private const val BORROW_PROMPT_DRAIN_TIMEOUT_MS = 250L

/** Timeout, in milliseconds, for a VIN read. */
private const val VIN_READ_TIMEOUT_MS = 4000L

/** OBD-II functional (broadcast) request header for 11-bit CAN; the 29-bit one is above. */
private const val OBD_11_BIT_FUNCTIONAL_HEADER = "7DF"

/**
 * Protocol selections that are not CAN; these get no CAN auto-formatting or functional header
 * setup in the baseline commands.
 */
private val NON_CAN_PROTOCOL_COMMANDS = setOf("ATSP1", "ATSP2", "ATSP3", "ATSP4", "ATSP5")

/**
 * Kept in command form here and as PID numbers below (0x0B, 0x2F, 0x5C).
 */
private val genericToOemCommands = setOf("010B", "012F", "015C")

private val genericToOemPidCommands: LinkedHashSet<PidCommand> =
    genericToOemCommands.mapTo(LinkedHashSet()) { PidCommand.from(it) }

/** PID numbers of [genericToOemCommands], parsed from the hex after the mode prefix. */
private val genericToOemIdentifiers: LinkedHashSet<Int> =
    genericToOemCommands.mapTo(LinkedHashSet()) { it.substring(2).toInt(16) }

/**
 * Captures a signed decimal followed by V, e.g. "12.6 V" gives 12.6.
 */
private val ADAPTER_VOLTAGE_REGEX = Regex("""(-?\d+(?:\.\d+)?)\s*V""")

/** True when the protocol selection (spaces and case ignored) is a 29-bit CAN one. */
private fun isCan29BitProtocol(protocol: String?): Boolean =
    protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in setOf("ATSP7", "ATSP9")

/**
 * Null and every selection not recognized as 29-bit get the 11-bit header 7DF.
 */
private fun obdFunctionalHeader(protocol: String?): String =
    if (isCan29BitProtocol(protocol)) OBD_29_BIT_FUNCTIONAL_HEADER else OBD_11_BIT_FUNCTIONAL_HEADER

/** Commands that put the adapter back into its OBD baseline for the given protocol selection. */
private fun obdBaselineCommands(protocol: String?): List<String> {
    // Uses the same normalization as isCan29BitProtocol, so "atsp 3" matches ATSP3.
    if (protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in NON_CAN_PROTOCOL_COMMANDS) {
        return listOf("AT AR")
    }
    // Example: ATSP7 gives AT AR, ATCAF1, AT SH 18 DB 33 F1.
    return listOf("AT AR", "ATCAF1", "AT SH " + obdFunctionalHeader(protocol))
}

/** Route key describing the OBD baseline set up by [obdBaselineCommands]. */
private fun obdLiveRoute(protocol: String?): String {
    // Must match the non-CAN check in obdBaselineCommands so the route key describes the commands
    // actually sent.
    if (protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in NON_CAN_PROTOCOL_COMMANDS) {
        return "OBD:NON_CAN"
    }
    // Example: null gives OBD:7DF:CAF1, and ATSP9 gives OBD:18DB33F1:CAF1.
    return "OBD:" + obdFunctionalHeader(protocol).replace(" ", "") + ":CAF1"
}
