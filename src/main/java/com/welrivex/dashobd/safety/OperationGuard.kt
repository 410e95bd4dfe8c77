/*
 * Decides whether a service function may run by checking each of its requirements against the
 * selected vehicle, the adapter's capabilities and a snapshot of live readings. The function's
 * parsed requirements are gathered into a set, with a logging requirement added for mutating
 * functions. Each requirement is passed to check, which maps it to Pass or to a Fail carrying a
 * user-facing message. The failures are then folded into Approved or Blocked. No state is kept
 * between calls, so each validation depends only on its arguments.
 */
package com.welrivex.dashobd.safety

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * Pure synchronous evaluator of [OperationRequirement]s against live vehicle state.
 *
 * Fail-closed: if a required value is null (signal unavailable), the check FAILS.
 */
class OperationGuard {

    /**
     * Checks all [function]'s requirements against [liveState].
     *
     * When [function.isMutating] is `true` and REPORT_LOGGING_REQUIRED is not
     * already present, it is appended automatically so writes always require logging.
     *
     * @return [OperationValidationResult.Approved] if all gates pass, or
     *         [OperationValidationResult.Blocked] with one [SafetyCheckResult.Fail] per failed gate.
     */
    fun validate(
        function:    ServiceFunction,
        vehicle:     VehicleProfile?,
        adapter:     AdapterCapabilityProfile,
        liveState:   VehicleLiveState,
    ): OperationValidationResult {
        // Using a set means a logging requirement that is already parsed and also added for a
        // mutating function is checked once and yields at most one failure. buildSet keeps
        // insertion order, so failures are listed in parsed order.
        val requirements = buildSet {
            addAll(function.parsedRequirements)
            if (function.isMutating) add(OperationRequirement.REPORT_LOGGING_REQUIRED)
        }

        // Every requirement is evaluated without stopping at the first failure. For example,
        // ignition off together with a battery reading of 11.9 V under BATTERY_ABOVE_12_2V gives
        // two Fail entries, one for each gate.
        val failures = requirements.mapNotNull { req ->
            when (val r = check(req, vehicle, adapter, liveState)) {
                is SafetyCheckResult.Fail -> r
                is SafetyCheckResult.Pass -> null
            }
        }

        // A non-mutating function with no parsed requirements leaves the set empty and is
        // approved.
        return if (failures.isEmpty()) OperationValidationResult.Approved
        else OperationValidationResult.Blocked(failures)
    }

    // ─── Individual gate evaluators ───────────────────────────────────────────

    private fun check(
        req:       OperationRequirement,
        vehicle:   VehicleProfile?,
        adapter:   AdapterCapabilityProfile,
        liveState: VehicleLiveState,
    ): SafetyCheckResult = when (req) {

        // Matching true, false and null separately on the nullable flag gives a missing reading
        // its own message instead of treating it as off.
        OperationRequirement.IGNITION_ON -> when (liveState.ignitionOn) {
            true  -> SafetyCheckResult.Pass
            false -> fail(req, "Ignition must be on for this operation.")
            null  -> fail(req, "Ignition state is unavailable. A verified ECU response is required.")
        }

        OperationRequirement.ENGINE_OFF -> when (liveState.engineRunning) {
            false -> SafetyCheckResult.Pass
            true  -> fail(req, "Engine must be off for this operation.")
            null  -> fail(req, "Engine state is unavailable. A verified RPM reading is required.")
        }

        // ENGINE_OFF and ENGINE_RUNNING read the same flag, so a function listing both always
        // fails one of them.
        OperationRequirement.ENGINE_RUNNING -> when (liveState.engineRunning) {
            true  -> SafetyCheckResult.Pass
            false -> fail(req, "Engine must be running for this operation.")
            null  -> fail(req, "Engine state is unavailable. A verified RPM reading is required.")
        }

        OperationRequirement.BATTERY_ABOVE_12_2V -> {
            val v = liveState.batteryVoltage
            when {
                v == null  -> fail(req, "Battery voltage is unavailable. A verified voltage reading is required.")
                // The comparison is strict, so exactly 12.2 passes and 12.19 fails.
                v < 12.2   -> fail(req, "Battery voltage is too low. Required: 12.2V or higher.")
                else       -> SafetyCheckResult.Pass
            }
        }

        OperationRequirement.BATTERY_ABOVE_12_5V -> {
            val v = liveState.batteryVoltage
            when {
                v == null  -> fail(req, "Battery voltage is unavailable. A verified voltage reading is required.")
                // A reading of 12.3 passes the 12.2 V gate but fails this one.
                v < 12.5   -> fail(req, "Battery voltage is too low. Required: 12.5V or higher.")
                else       -> SafetyCheckResult.Pass
            }
        }

        OperationRequirement.PARK_OR_NEUTRAL -> {
            // First gate: vehicle must be stationary.
            val speed = liveState.vehicleSpeed
            when {
                speed == null -> fail(req, "Vehicle speed is unavailable.")
                // A speed of 0.9 counts as stationary, while 1.0 or more fails before the gear
                // state is read. A moving vehicle therefore gets only the speed message.
                speed >= 1.0  -> fail(req, "Vehicle must be stationary.")
                // Second gate: gear selector state.
                else -> when (liveState.transmissionInParkOrNeutral) {
                    true  -> SafetyCheckResult.Pass
                    false -> fail(req, "Transmission must be in park or neutral.")
                    null  -> fail(req, "Park or neutral state is unavailable.")
                }
            }
        }

        OperationRequirement.PARKING_BRAKE_ON -> when (liveState.parkingBrakeOn) {
            true  -> SafetyCheckResult.Pass
            false -> fail(req, "Parking brake must be applied.")
            null  -> fail(req, "Parking brake state is unavailable.")
        }

        // The threshold is inclusive on the pass side, so 0.5 passes and 0.6 fails.
        OperationRequirement.NO_THROTTLE_INPUT -> when (val t = liveState.driverThrottleInputPercent) {
            null   -> fail(req, "Driver throttle input is unavailable.")
            else   -> if (t > 0.5) fail(req, "Release the accelerator before continuing.")
                      else SafetyCheckResult.Pass
        }

        // Adapter capabilities are plain booleans with no unknown state, so these gates cannot
        // fail for lack of a reading.
        OperationRequirement.ADAPTER_SUPPORTS_HEADERS -> if (adapter.supportsHeaders)
            SafetyCheckResult.Pass
        else
            fail(req, "Adapter does not support header mode. A compatible adapter is required.")

        OperationRequirement.ADAPTER_SUPPORTS_ISOTP -> if (adapter.supportsIsoTp)
            SafetyCheckResult.Pass
        else
            fail(req, "Adapter does not support ISO-TP. An ELM327-compatible adapter is required.")

        // Only the presence of a profile is checked. Nothing inside it is inspected.
        OperationRequirement.VEHICLE_PROFILE_REQUIRED -> if (vehicle != null)
            SafetyCheckResult.Pass
        else
            fail(req, "Please select your vehicle to continue.")

        OperationRequirement.CONFIRMATION_REQUIRED ->
            // Confirmation is not checked here; the guard always passes it.
            SafetyCheckResult.Pass

        // The drive-log flag is a non-null boolean read directly, so this gate has no separate
        // unavailable case.
        OperationRequirement.REPORT_LOGGING_REQUIRED ->
            if (liveState.durableLoggingActive) SafetyCheckResult.Pass
            else fail(req, "Start a drive log before running this operation so its evidence is retained.")
    }

    /**
     * technicalDetail is left at its default, so failures built here carry only the user message.
     */
    private fun fail(req: OperationRequirement, message: String) =
        SafetyCheckResult.Fail(requirement = req, userMessage = message)
}
