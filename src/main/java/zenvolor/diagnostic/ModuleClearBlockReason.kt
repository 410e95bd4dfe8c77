package zenvolor.diagnostic

/**
 * Why a module DTC clear is blocked: the module is not clearable, the vehicle is not identified,
 * no covering function with verified mutation coverage exists on this vehicle, the vehicle is
 * moving, voltage is low, or durable logging is unavailable.
 */
sealed interface ModuleClearBlockReason {
  /** The module has no supported clear route. */
  data object RouteUnsupported : ModuleClearBlockReason
  /** The connected vehicle identity is unresolved; a mutating clear must fail closed. */
  data object VehicleIdentityUnresolved : ModuleClearBlockReason
  /** No code-clearing function on this vehicle covers the module. */
  data object NoMatchingFunctionPack : ModuleClearBlockReason
  /** The module's request/response addresses are not resolvable. */
  data object ModuleAddressUnverified : ModuleClearBlockReason
  /** The vehicle identity is not VIN-confirmed and resolved, as per-module clears require. */
  data object VehicleApplicabilityUnverified : ModuleClearBlockReason
  /** The covering function cannot execute mutating operations. */
  data object CoverageNotVerified : ModuleClearBlockReason
  /** Vehicle speed is unknown or at or above the movement tolerance. */
  data object VehicleMoving : ModuleClearBlockReason
  /** Battery voltage is unknown or below the required floor. */
  data object VoltageUnsafe : ModuleClearBlockReason
  /** Durable logging is not active. */
  data object DurableLoggingUnavailable : ModuleClearBlockReason
}
