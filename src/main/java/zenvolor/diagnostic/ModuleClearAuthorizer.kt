package zenvolor.diagnostic

import com.welrivex.dashobd.bmw.BMW_DCAN_KWP2000_PROTOCOL
import com.welrivex.dashobd.safety.VehicleLiveState
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import com.welrivex.dashobd.vehicle.VehicleApplicability
import com.welrivex.dashobd.vehicle.VehicleIdentityProvenance
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleModule
import com.welrivex.dashobd.vehicle.VehicleProfile
import com.welrivex.dashobd.vehicle.VehicleSupportRule

/**
 * The guard for selective module DTC clearing.
 *
 * Coverage facts are never invented: a module is authorizable only when a function pack on the
 * active vehicle is a code-clear for its target module and can execute mutating operations.
 * [describeMutation] is static (no car connection).
 *
 * Operational thresholds are conservative, app-defined numbers:
 * - [MOVING_SPEED_KMH] = 1.0: any reported speed at or above 1 km/h blocks. Unreported speed blocks.
 * - minimum clear voltage = 12.2 V, raised to 12.5 V when the pack declares
 *   `BATTERY_ABOVE_12_5V`, falling back to 12.2 V otherwise. Unreported voltage blocks.
 */
class ModuleClearAuthorizer {

  fun authorize(
    module: VehicleModule,
    profile: VehicleProfile?,
    clearPacks: List<ServiceFunction>,
    liveState: VehicleLiveState,
    identity: VehicleIdentityState? = null,
  ): ModuleClearAuthorization {
    val pack = when (val resolution = resolve(module, profile, clearPacks, identity)) {
      is Resolution.Blocked -> return blocked(resolution.reason)
      is Resolution.Matched -> resolution.pack
    }
    // Speed absence is treated as unsafe to mutate: without a reported speed we cannot prove the
    // vehicle is stationary, so the gate fails closed.
    val speed = liveState.vehicleSpeed
    // 0.99 km/h passes and 1.0 km/h blocks.
    if (speed == null || speed >= MOVING_SPEED_KMH) {
      return blocked(ModuleClearBlockReason.VehicleMoving)
    }
    val voltage = liveState.batteryVoltage
    // The floor itself passes: with BATTERY_ABOVE_12_5V, 12.5 V is allowed and 12.49 V blocks.
    if (voltage == null || voltage < requiredClearVoltage(pack)) {
      return blocked(ModuleClearBlockReason.VoltageUnsafe)
    }
    if (!liveState.durableLoggingActive) {
      return blocked(ModuleClearBlockReason.DurableLoggingUnavailable)
    }
    return ModuleClearAuthorization.Approved(
      packId = pack.id,
      coverage = pack.coverageStatus,
    )
  }

  /**
   * A static declaration of what clearing [module] entails. This carries no raw bytes: it reports
   * the route, the module id and a human-readable summary, or Unknown when the module has no clear
   * route or a per-module route lacks resolvable addresses.
   */
  fun describeMutation(module: VehicleModule): ModuleClearMutationDescription {
    val route = clearRoute(module) ?: return ModuleClearMutationDescription.Unknown
    // Mode 04 is a functional broadcast, so it needs no resolvable module addresses.
    if (route != ModuleClearRoute.GenericMode04 && !hasResolvableAddress(module)) {
      return ModuleClearMutationDescription.Unknown
    }
    val summary = when (route) {
      ModuleClearRoute.GenericMode04 ->
        "Standard OBD-II Mode 04: clear powertrain emissions DTCs (functional broadcast)."
      ModuleClearRoute.UdsPerModule ->
        "UDS 0x14 ClearDiagnosticInformation on ${module.displayName} " +
          "(request ${module.requestAddress}, response ${module.responseAddress})."
      ModuleClearRoute.BmwDcan ->
        "BMW D-CAN (KWP2000) clear on ${module.displayName} (address ${module.requestAddress})."
    }
    return ModuleClearMutationDescription.Known(route, module.id, summary)
  }

  /**
   * Static variant of [authorize] that omits live sensor gating (speed, voltage, durable logging).
   */
  fun staticAuthorization(
    module: VehicleModule,
    profile: VehicleProfile?,
    clearPacks: List<ServiceFunction>,
    identity: VehicleIdentityState? = null,
  ): ModuleClearAuthorization {
    // Approval here omits speed, voltage and durable logging; only [authorize] applies those
    // gates.
    return when (val resolution = resolve(module, profile, clearPacks, identity)) {
      is Resolution.Blocked -> blocked(resolution.reason)
      is Resolution.Matched -> ModuleClearAuthorization.Approved(
        packId = resolution.pack.id,
        coverage = resolution.pack.coverageStatus,
      )
    }
  }

  /**
   * Both entry points share this resolution, so static and live authorization apply the same
   * coverage and identity rules.
   */
  private sealed interface Resolution {
    data class Matched(val pack: ServiceFunction) : Resolution
    data class Blocked(val reason: ModuleClearBlockReason) : Resolution
  }

  private fun resolve(
    module: VehicleModule,
    profile: VehicleProfile?,
    clearPacks: List<ServiceFunction>,
    identity: VehicleIdentityState?,
  ): Resolution {
    // Any mutating clear, including Mode 04, requires a profile with a known make.
    if (profile == null || profile.make.isBlank()) {
      return Resolution.Blocked(ModuleClearBlockReason.VehicleIdentityUnresolved)
    }
    // The first covering pack in list order is used, so the caller's order decides which pack is
    // checked for mutation ability; later packs are never tried.
    val route = clearRoute(module) ?: return Resolution.Blocked(ModuleClearBlockReason.RouteUnsupported)
    // Coverage first: only a clear pack that applies to the connected vehicle is actionable.
    val pack = clearPacks.firstOrNull { it.coversModuleOn(module, profile) }
      ?: return Resolution.Blocked(ModuleClearBlockReason.NoMatchingFunctionPack)

    // Checks run in a fixed order, so the reason reported is the first failing one: a module
    // failing both the address and coverage checks reports ModuleAddressUnverified.
    if (route != ModuleClearRoute.GenericMode04 && !hasResolvableAddress(module)) {
      return Resolution.Blocked(ModuleClearBlockReason.ModuleAddressUnverified)
    }
    if (!pack.canExecuteMutatingOperation) {
      return Resolution.Blocked(ModuleClearBlockReason.CoverageNotVerified)
    }
    // Per-module routes additionally require a VIN-confirmed, resolved vehicle identity.
    if (route != ModuleClearRoute.GenericMode04 && (
        identity == null ||
          identity.provenance != VehicleIdentityProvenance.ConfirmedByVin ||
          identity.applicability != VehicleApplicability.Resolved
        )
    ) {
      return Resolution.Blocked(ModuleClearBlockReason.VehicleApplicabilityUnverified)
    }
    return Resolution.Matched(pack)
  }

  private fun blocked(reason: ModuleClearBlockReason): ModuleClearAuthorization.Blocked =
    ModuleClearAuthorization.Blocked(reason = reason)

  /** A clear pack covers [module] when it is a code-clear for it and it applies to [profile]'s vehicle. */
  private fun ServiceFunction.coversModuleOn(module: VehicleModule, profile: VehicleProfile): Boolean {
    if (parsedCategory != ServiceFunctionCategory.CODE_CLEARING) return false
    if (!targetModuleId.equals(module.id, ignoreCase = true)) return false
    // A profile that lists this function id covers it outright, before any support rule is
    // consulted.
    if (profile.serviceFunctionIds.contains(id)) return true
    // An empty rule list means the pack applies to every vehicle.
    if (supportedVehicles.isEmpty()) return true
    // Only make and model are matched; the last two arguments are always null here.
    return supportedVehicles.any { rule: VehicleSupportRule -> rule.matches(profile.make, profile.model, null, null) }
  }

  /** Selects the clear route for [module]; null means the module is not clearable. */
  private fun clearRoute(module: VehicleModule): ModuleClearRoute? {
    if (!module.supportsClearDtc) return null
    // Order matters: a BMW D-CAN module is routed to BmwDcan even at 7DF/7E0, and an ISO-TP module
    // at 7DF or 7E0 takes Mode 04, which skips the address and VIN checks.
    return when {
      module.protocol.equals(BMW_DCAN_KWP2000_PROTOCOL, ignoreCase = true) ->
        ModuleClearRoute.BmwDcan
      isEngineBroadcast(module) -> ModuleClearRoute.GenericMode04
      isUdsRoute(module) -> ModuleClearRoute.UdsPerModule
      else -> null
    }
  }

  private fun isUdsRoute(module: VehicleModule): Boolean =
    module.protocol.equals("ISO_TP_CAN_11BIT", ignoreCase = true) ||
      module.protocol.equals("ISO_TP_CAN_29BIT", ignoreCase = true)

  /**
   * Raw string comparison: only "7DF" or "7E0" in any case match; "0x7E0" or " 7E0" do not and
   * fall through to the UDS check.
   */
  private fun isEngineBroadcast(module: VehicleModule): Boolean =
    module.requestAddress.equals("7DF", ignoreCase = true) ||
      module.requestAddress.equals("7E0", ignoreCase = true)

  private fun hasResolvableAddress(module: VehicleModule): Boolean =
    hexOrNull(module.requestAddress) != null && hexOrNull(module.responseAddress) != null

  private fun hexOrNull(value: String): Int? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    // "0x7e8" becomes "0X7E8", then "7E8", which parses to 2024. Non-hex text or values beyond Int
    // range throw inside runCatching and yield null.
    return runCatching { trimmed.uppercase().removePrefix("0X").toInt(radix = 16) }.getOrNull()
  }

  /** Battery voltage floor a module clear must satisfy before it may be sent. */
  private fun requiredClearVoltage(profile: ServiceFunction): Double =
    if (profile.requirements.contains("BATTERY_ABOVE_12_5V")) 12.5 else {
      DEFAULT_MIN_CLEAR_VOLTAGE
    }

  private companion object {
    /** Any speed at or above this (km/h) blocks the clear. */
    const val MOVING_SPEED_KMH = 1.0
    /** Default minimum battery voltage (V) for a module clear. Application-defined threshold. */
    const val DEFAULT_MIN_CLEAR_VOLTAGE = 12.2
  }
}
