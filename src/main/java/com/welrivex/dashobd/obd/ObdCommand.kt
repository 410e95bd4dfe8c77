/*
 * Defines the fixed set of OBD requests, each with its raw hex text, a display label and a risk
 * level. Lookups by raw text go through the companion's list, so a command left out of that list
 * cannot be found.
 */
package com.welrivex.dashobd.obd

import com.welrivex.dashobd.safety.RiskLevel

sealed class ObdCommand(
    val raw: String,
    val displayName: String,
    val riskLevel: RiskLevel,
) {
    /**
     * Raw text is the mode followed by the PID, each as two hex digits: "0100" is mode 01, PID 00.
     */
    object ReadSupportedPids : ObdCommand("0100", "Read Supported PIDs", RiskLevel.LOW)
    object ReadMilStatus : ObdCommand("0101", "Read MIL Status / Readiness", RiskLevel.LOW)
    object ReadRpm : ObdCommand("010C", "Read Engine RPM", RiskLevel.LOW)
    object ReadSpeed : ObdCommand("010D", "Read Vehicle Speed", RiskLevel.LOW)
    object ReadEngineLoad : ObdCommand("0104", "Read Engine Load", RiskLevel.LOW)
    object ReadThrottlePosition : ObdCommand("0111", "Read Throttle Position", RiskLevel.LOW)
    object ReadMafRate : ObdCommand("0110", "Read MAF Air Flow Rate", RiskLevel.LOW)
    object ReadCoolantTemp : ObdCommand("0105", "Read Coolant Temperature", RiskLevel.LOW)
    object ReadIntakeTemp : ObdCommand("010F", "Read Intake Air Temperature", RiskLevel.LOW)
    object ReadShortTermFuelTrimB1 : ObdCommand("0106", "Read Short Term Fuel Trim Bank 1", RiskLevel.LOW)
    object ReadLongTermFuelTrimB1 : ObdCommand("0107", "Read Long Term Fuel Trim Bank 1", RiskLevel.LOW)
    object ReadBatteryVoltage : ObdCommand("0142", "Read Control Module Voltage", RiskLevel.LOW)
    object ReadFreezeFrame : ObdCommand("0200", "Read Freeze Frame Data", RiskLevel.LOW)
    /**
     * Modes 03, 07 and 0A take no PID, so their raw text is the mode alone.
     */
    object ReadConfirmedDtcs : ObdCommand("03", "Read Confirmed Codes", RiskLevel.LOW)
    object ReadPendingDtcs : ObdCommand("07", "Read Pending Codes", RiskLevel.LOW)
    object ReadPermanentDtcs : ObdCommand("0A", "Read Permanent Codes", RiskLevel.LOW)
    /**
     * This is the only command not rated LOW, because it erases stored codes instead of reading
     * data.
     */
    object ClearEmissionDtcs : ObdCommand("04", "Clear Emissions Codes and Reset Readiness", RiskLevel.MEDIUM)
    object ReadVin : ObdCommand("0902", "Read VIN", RiskLevel.LOW)
    object ReadCalibrationId : ObdCommand("0904", "Read Calibration ID", RiskLevel.LOW)
    object ReadCvn : ObdCommand("0906", "Read Calibration Verification Number", RiskLevel.LOW)

    companion object {
        // Every object declared above appears here once, but in a different order from the
        // declarations; anyone iterating this list sees this order.
        val all: List<ObdCommand> = listOf(
            ReadSupportedPids,
            ReadMilStatus,
            ReadEngineLoad,
            ReadCoolantTemp,
            ReadShortTermFuelTrimB1,
            ReadLongTermFuelTrimB1,
            ReadRpm,
            ReadSpeed,
            ReadIntakeTemp,
            ReadMafRate,
            ReadThrottlePosition,
            ReadBatteryVoltage,
            ReadFreezeFrame,
            ReadConfirmedDtcs,
            ClearEmissionDtcs,
            ReadPendingDtcs,
            ReadVin,
            ReadCalibrationId,
            ReadCvn,
            ReadPermanentDtcs,
        )

        // Matching ignores case, so "010c" finds ReadRpm. Text not in the list gives null, and no
        // two commands share raw text, so at most one can match.
        fun byRaw(raw: String): ObdCommand? = all.firstOrNull { it.raw.equals(raw, ignoreCase = true) }
    }
}
