/*
 * Collects the shared pieces of the module-scan screen: user-facing status and error messages,
 * protocol predicates on VehicleModule, two fixed fallback modules, the default ELM327 setup
 * commands, Ford module conversion and a Ford status-byte reader. The single-module predicates
 * compare the protocol string case-insensitively. The list forms require a non-empty list in which
 * every module matches, so an empty or mixed list counts as neither BMW D-CAN nor UDS. Ford
 * modules converted here carry the protocol "FORD_ENHANCED", so they fail both predicates.
 */
@file:JvmName("ModulesViewModelKt")

package zenvolor.ui.modules

import com.welrivex.dashobd.bmw.BMW_DCAN_KWP2000_PROTOCOL
import com.welrivex.dashobd.ford.FordModule
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.vehicle.VehicleModule

/**
 * Data-source labels in a fixed order, from generic OBD-II through BMW D-CAN.
 */
internal val PROVENANCE_ORDER = listOf("OBD-II", "UDS", "Ford CAN", "BMW D-CAN")
private const val BmwReadFailedMessage = "BMW D-CAN read failed. Check the adapter connection and try again."
internal const val UdsReadFailedMessage = "UDS module read failed. Check the adapter connection and try again."
private const val FordReadFailedMessage = "Ford module read failed. Check the adapter connection and try again."
internal const val NoActiveSessionMessage = "No active diagnostic session. Connect an adapter and try again."
private const val BmwDcanNonCanSessionMessage = "BMW D-CAN skipped: current ELM session is not on a CAN protocol."
internal const val BmwEdiabasDataUnavailableMessage =
    "BMW diagnostic data/runtime is unavailable. Install a validated EDIABAS corpus mapping."
internal const val PlusRequiredMessage = "Module reading requires ZenvoLor Plus."
internal const val ModuleSelectionUnavailableMessage = "Module scan changed. Scan again before using this action."
internal const val ModuleClearNoConfirmationMessage = "The vehicle did not confirm the clear command."
internal const val ModuleClearCoverageBlockedMessage =
    "Clear blocked until this module and vehicle combination is verified."
private const val ModuleClearSelectVehicleMessage = "Select your vehicle to clear this module."
private const val ModuleClearCancelledMessage = "Clear cancelled."
internal const val ModuleClearVerifiedMessage = "Cleared and verified: no codes remain on this module."
internal const val ModuleClearUnknownMessage = "Clear sent but its result could not be verified. Re-read the module."
private const val ModuleClearLoggingMessage = "Start a drive log before clearing this module."
private const val ModuleClearMovingMessage = "Vehicle must be stationary to clear this module."
private const val ModuleClearVoltageMessage = "Battery voltage is too low or unavailable to clear this module."
private const val ModuleClearFailedMessage = "Module clear failed. Check the adapter connection and try again."
private const val ModuleClearPreEvidenceMessage = "Could not capture pre-clear evidence; nothing was sent."
private const val ModuleClearNoEvidenceMessage = "Cleared, but the evidence record could not be saved."
internal const val ModuleClearAllUnsupportedMessage = "Clear all module codes is available for BMW D-CAN modules only."

internal const val LivePollingMessage = "From live polling."

/**
 * Fills in the count, so remaining = 3 gives "Clear verified, but 3 code(s) remain (fault likely
 * still present)."
 */
internal fun moduleClearIncompleteMessage(remaining: Int) =
    "Clear verified, but $remaining code(s) remain (fault likely still present)."

/** Clear all's result: how many of the listed modules were cleared and verified empty. */
internal fun moduleClearAllMessage(verified: Int, total: Int) =
    "Cleared and verified $verified of $total module(s)."

/**
 * Matches only the BMW D-CAN KWP2000 protocol constant, ignoring case.
 */
internal fun VehicleModule.isBmwDcan(): Boolean = protocol.equals(BMW_DCAN_KWP2000_PROTOCOL, ignoreCase = true)

/**
 * Only the two ISO-TP CAN protocol strings count, so "iso_tp_can_29bit" matches and
 * "FORD_ENHANCED" does not.
 */
internal fun VehicleModule.isUds(): Boolean =
    protocol.equals("ISO_TP_CAN_11BIT", ignoreCase = true) ||
        protocol.equals("ISO_TP_CAN_29BIT", ignoreCase = true)

/**
 * False on an empty list, even though all() alone would return true there.
 */
internal fun List<VehicleModule>.isBmwDcanList(): Boolean = isNotEmpty() && all { it.isBmwDcan() }

private fun List<VehicleModule>.isUdsList(): Boolean = isNotEmpty() && all { it.isUds() }

/**
 * Fallback engine module: requests go to the functional address 7DF and replies are expected from
 * 7E8, with both read and clear enabled.
 */
internal val GENERIC_OBD_MODULE = VehicleModule(
    id = "PCM",
    displayName = "Powertrain Control Module",
    requestAddress = "7DF",
    responseAddress = "7E8",
    supportsReadDtc = true,
    supportsClearDtc = true,
)

/**
 * Catalog marker with blank addresses and both capabilities off, so it cannot be targeted for
 * reading or clearing.
 */
internal val FORD_CATALOG_MODULE =
    VehicleModule(
        id = "FORD_CATALOG",
        displayName = "Ford enhanced module data",
        requestAddress = "",
        responseAddress = "",
        supportsReadDtc = false,
        supportsClearDtc = false,
    )

/**
 * ELM327 commands in order: echo off, linefeeds off, headers on, CAN auto-formatting off, protocol
 * 6 (11-bit CAN at 500 kbaud), and response timeout 0x19.
 */
internal val DEFAULT_ELM_SETUP =
    listOf("ATE0", "ATL0", "ATH1", "ATCAF0", "ATSP6", "ATST 19")

/**
 * Only a physical request id of 7E0 counts, so GENERIC_OBD_MODULE, which uses 7DF, is not treated
 * as the engine module here.
 */
internal fun VehicleModule.isEngineModule(): Boolean =
    requestAddress.equals("7E0", ignoreCase = true)

/**
 * Keeps the Ford addresses but allows reading only; clearing stays disabled for every converted
 * Ford module.
 */
internal fun FordModule.toVehicleModule(): VehicleModule = VehicleModule(
    id = id,
    displayName = name,
    requestAddress = requestAddress,
    responseAddress = responseAddress,
    protocol = "FORD_ENHANCED",
    supportsReadDtc = true,
    supportsClearDtc = false,
)

/**
 * Pads to at least two uppercase hex digits, for example 10 gives "0A" and 255 gives "FF"; larger
 * values keep all their digits.
 */
internal fun Int.toHexUpper2(): String = toString(16).uppercase().padStart(2, '0')

/**
 * A zero byte yields null (no status); otherwise bit 0 decides, so 0x09 gives "ACTIVE" and 0x08
 * gives "STORED".
 */
internal fun fordStatusText(statusByte: Int): String? = when {
    statusByte == 0 -> null
    (statusByte and 0x01) != 0 -> "ACTIVE"
    else -> "STORED"
}

/** Placeholder layer that reports a lost transport if it is ever run. */
fun neverInvokedOnNativeLink(requiredCapability: String): suspend (LayerExecutionContext) -> DiagnosticLayerResult = {
    DiagnosticLayerResult(
        LayerOutcomeStatus.TRANSPORT_LOST,
    )
}
