/*
 * Drives diagnostic route transitions over an ELM327 adapter: entering a route, sanity-checking it
 * and restoring a baseline adapter setup. The sanity check under the legacy policy sends a mode 01
 * request, "0100", and passes if the reply contains "41". When a generation is known, that probe
 * is handed to the injected gate rather than run directly. Each method has an overload that takes
 * a PhysicalWriteAuthorization and passes it along. Those overloads let an authorization denial
 * escape, while the plain ones turn failures into false or Failed. Cancellation is always
 * rethrown.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException
import com.welrivex.dashobd.layers.DiagnosticRouteController
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.RouteTransitionResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * A null generation skips the gate entirely, both in enter and in the sanity probes.
 */
class ZenvoLorRouteController(
    private val adapter: Elm327Adapter,
    private val generation: Long?,
    private val sanityPolicy: RouteSanityPolicy,
    private val legacyMode01Gate: suspend (Long, suspend () -> Boolean) -> Boolean,
) : DiagnosticRouteController {

    // Only the baseline route needs the regulated owner to accept the current generation.
    override suspend fun enter(route: DiagnosticRouteDescriptor): RouteTransitionResult =
        if (route.routeKey != "obd-baseline") {
            RouteTransitionResult.Success
        } else if (generation == null) {
            RouteTransitionResult.Success
        } else {
            // The gate gets a callback that just returns true, so the result rests only on how the
            // gate answers for this generation.
            if (legacyMode01Gate(generation) { true }) {
                RouteTransitionResult.Success
            } else {
                RouteTransitionResult.Failed(
                    "regulated OBD owner is unavailable or not yet mapped",
                )
            }
        }

    override suspend fun enter(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): RouteTransitionResult {
        // This check runs first, so if it throws, the route is never entered.
        authorization.authorizePhysicalWrite()
        return enter(route)
    }

    override suspend fun sanityCheck(route: DiagnosticRouteDescriptor): Boolean =
        when (sanityPolicy) {
            // This policy sends no traffic, so it passes without touching the adapter.
            RouteSanityPolicy.TASK11_ADAPTER_ONLY -> true
            // Any exception from the probe or the gate other than cancellation yields false.
            RouteSanityPolicy.LEGACY_MODE_01 -> runCatching {
                // The probe is a suspend lambda, so the gate decides whether to invoke it. For
                // example, a reply of "41 00 BE 3E" gives true, while "NO DATA" gives false.
                suspend {
                    adapter.transact("0100", timeoutMs = 1500L)
                        .contains("41")
                }.let { probe ->
                    generation?.let { accepted -> legacyMode01Gate(accepted, probe) }
                        ?: probe()
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
        }

    override suspend fun sanityCheck(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): Boolean =
        when (sanityPolicy) {
            RouteSanityPolicy.TASK11_ADAPTER_ONLY -> true
            // Authorization denial is caught before the catch-all, so it reaches the caller
            // instead of becoming false.
            RouteSanityPolicy.LEGACY_MODE_01 -> try {
                suspend {
                    adapter.transact(
                        "0100",
                        timeoutMs = 1500L,
                        physicalWriteAuthorization = authorization,
                    ).contains("41")
                }.let { probe ->
                    generation?.let { accepted -> legacyMode01Gate(accepted, probe) }
                        ?: probe()
                }
            } catch (error: PhysicalWriteAuthorizationDeniedException) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                false
            }
        }

    override suspend fun restoreBaseline(): RouteTransitionResult =
        try {
            // The commands run in order, and the first one that throws skips the rest and produces
            // Failed with its message.
            adapter.transact("AT AR", timeoutMs = 1_000L)
            adapter.transact("ATCAF1", timeoutMs = 1_000L)
            adapter.transact("AT SH 7DF", timeoutMs = 1_000L)
            RouteTransitionResult.Success
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            RouteTransitionResult.Failed(error.message ?: "baseline restoration failed")
        }

    override suspend fun restoreBaseline(
        authorization: PhysicalWriteAuthorization,
    ): RouteTransitionResult =
        try {
            adapter.transact("AT AR", timeoutMs = 1_000L, physicalWriteAuthorization = authorization)
            adapter.transact("ATCAF1", timeoutMs = 1_000L, physicalWriteAuthorization = authorization)
            adapter.transact("AT SH 7DF", timeoutMs = 1_000L, physicalWriteAuthorization = authorization)
            RouteTransitionResult.Success
        } catch (error: PhysicalWriteAuthorizationDeniedException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            RouteTransitionResult.Failed(error.message ?: "baseline restoration failed")
        }
}
