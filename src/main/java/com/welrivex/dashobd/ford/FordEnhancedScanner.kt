/*
 * Runs Ford module reads over a UDS channel and builds a FordScanReport with configured, reached
 * and fault counts. Both scan paths first ask unavailableResult whether a module may be dialed. It
 * rejects adapters without addressed reads and gates MS-CAN modules on the capability's route,
 * checking Automatic and ManualSwitch routes through verifyRoute once per route in each scan.
 * HS-CAN modules the adapter cannot read get UNREACHABLE_NETWORK. Other modules are read: thrown
 * errors become ADAPTER_ERROR and coroutine cancellation is rethrown. scanAdmitted reads
 * pre-admitted contexts through one FordModuleReader and can stop early, while scan reads every
 * module through readModule.
 */
package com.welrivex.dashobd.ford

import com.welrivex.dashobd.uds.UdsChannel
import java.util.concurrent.CancellationException

/**
 * Returns the cached value when present; otherwise runs defaultValue once and stores its result,
 * whether true or false, so a failed verification is not retried.
 */
internal suspend fun <K> MutableMap<K, Boolean>.getOrPutSuspend(key: K, defaultValue: suspend () -> Boolean): Boolean {
    val existing = this[key]
    if (existing != null) return existing
    val newValue = defaultValue()
    this[key] = newValue
    return newValue
}

/**
 * Runs a module list and returns a structured [FordScanReport].
 */
class FordEnhancedScanner(
    private val channel: UdsChannel,
    private val verifyRoute: suspend (FordNetworkRoute) -> Boolean = { route ->
        route is FordNetworkRoute.HsCanObdPins
    },
    private val readModule: suspend (FordModule, List<String>) -> FordModuleReadResult = { module, setup ->
        FordModuleReader(channel).read(module, setup)
    }
) {

    suspend fun scanAdmitted(
        reads: List<AdmittedFordModuleRead>,
        capability: FordAdapterCapability,
        elmSetup: List<String>,
        shouldStartNextRead: () -> Boolean = { true }
    ): FordScanReport {
        val reader = FordModuleReader(channel)
        // Every admitted read is validated before any is dialed; a single mismatch turns the whole
        // pass into ADAPTER_ERROR results with zero modules reached.
        if (reads.any { !reader.isValidAdmitted(it) }) {
            val reason = "TASK11_CONTEXT_MISMATCH"
            return FordScanReport(
                modulesConfigured = reads.size,
                modulesReached = 0,
                totalFaults = 0,
                results = reads.map {
                    FordModuleReadResult(it.module, FordReadStatus.ADAPTER_ERROR, note = reason)
                }
            )
        }
        // Shared across modules in this pass, so three MS-CAN modules on the same Automatic route
        // cause only one verifyRoute call.
        val routeVerification = mutableMapOf<FordNetworkRoute, Boolean>()
        val results = buildList {
            for (read in reads) {
                if (!shouldStartNextRead()) break
                val module = read.module
                val unavailable = unavailableResult(module, capability, routeVerification)
                // Checked again because route verification may suspend; if stopping was requested
                // meanwhile, the module is left out rather than recorded.
                if (!shouldStartNextRead()) break
                if (unavailable != null) add(unavailable)
                else if (!capability.canReach(module.network) && module.network == FordNetwork.HS_CAN) {
                    add(FordModuleReadResult(module, FordReadStatus.UNREACHABLE_NETWORK,
                        note = "${module.network} not reachable with this adapter."))
                } else {
                    val result = try {
                        reader.readAdmittedWhile(read, elmSetup, shouldStartNextRead)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        FordModuleReadResult(
                            module, FordReadStatus.ADAPTER_ERROR,
                            note = error.message ?: error::class.simpleName ?: "error"
                        )
                    }
                    // A null result ends the loop, so results can hold fewer entries than
                    // reads.size, which is still reported as modulesConfigured.
                    if (result != null) add(result) else break
                }
            }
        }
        // Only OK and NO_FAULTS count as reached; totalFaults sums the DTCs across all results.
        val reached = results.count { it.status in REACHED_STATUSES }
        return FordScanReport(reads.size, reached, results.sumOf { it.dtcs.size }, results)
    }

    // Reads every module with no admission check and no stop callback, so results always has one
    // entry per module.
    suspend fun scan(
        modules: List<FordModule>,
        capability: FordAdapterCapability,
        elmSetup: List<String>
    ): FordScanReport {
        val routeVerification = mutableMapOf<FordNetworkRoute, Boolean>()
        val results = modules.map { module ->
            val unavailable = unavailableResult(module, capability, routeVerification)
            when {
                unavailable != null -> unavailable
                !capability.canReach(module.network) && module.network == FordNetwork.HS_CAN ->
                    FordModuleReadResult(module, FordReadStatus.UNREACHABLE_NETWORK,
                        note = "${module.network} not reachable with this adapter.")
                else -> try {
                    readModule(module, elmSetup)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    FordModuleReadResult(
                        module,
                        FordReadStatus.ADAPTER_ERROR,
                        note = error.message ?: error::class.simpleName ?: "error"
                    )
                }
            }
        }
        val reached = results.count { it.status in REACHED_STATUSES }
        return FordScanReport(modules.size, reached, results.sumOf { it.dtcs.size }, results)
    }

    /**
     * Returns null when [module] may be dialed; otherwise a non-OK result.
     * Ford MS-CAN is never attempted on an HS-only OBD route; route verification
     * outcomes are cached per route in [verification].
     */
    private suspend fun unavailableResult(
        module: FordModule,
        capability: FordAdapterCapability,
        verification: MutableMap<FordNetworkRoute, Boolean>
    ): FordModuleReadResult? {
        // Checked first, so even HS-CAN modules are refused when addressed reads are unsupported.
        if (!capability.supportsAddressedReads) {
            return FordModuleReadResult(
                module,
                FordReadStatus.UNREACHABLE_NETWORK,
                note = "Connected adapter cannot perform addressed reads."
            )
        }
        // HS-CAN modules pass here; callers then decide HS-CAN reachability through canReach.
        if (module.network == FordNetwork.HS_CAN) return null
        return when (val route = capability.msCanRoute) {
            is FordNetworkRoute.Automatic -> {
                val ok = verification.getOrPutSuspend(route) { verifyRoute(route) }
                if (ok) null
                else FordModuleReadResult(
                    module,
                    FordReadStatus.UNREACHABLE_NETWORK,
                    note = "Automatic route ${route.routeId} did not verify; adapter route unavailable."
                )
            }

            is FordNetworkRoute.ManualSwitch -> {
                val ok = verification.getOrPutSuspend(route) { verifyRoute(route) }
                if (ok) null
                else FordModuleReadResult(
                    module,
                    FordReadStatus.MANUAL_SWITCH_UNVERIFIED,
                    note = "Manual MS-CAN switch position could not be verified against catalog responders."
                )
            }

            // An HS-CAN pin route offered for MS-CAN never passes and is not verified.
            FordNetworkRoute.HsCanObdPins -> FordModuleReadResult(
                module,
                FordReadStatus.UNREACHABLE_NETWORK,
                note = "HS-CAN OBD pins do not reach MS-CAN."
            )

            is FordNetworkRoute.Unavailable -> FordModuleReadResult(
                module,
                when {
                    // The reason prefix picks the status; the default reason starting
                    // "adapter_route_unavailable" yields UNREACHABLE_NETWORK.
                    route.reason.startsWith("integration_data_missing") ->
                        FordReadStatus.INTEGRATION_DATA_MISSING
                    else -> FordReadStatus.UNREACHABLE_NETWORK
                },
                note = "${route.reason}; recommended capability: ${route.recommendedCapability}"
            )
        }
    }

    // Each command gets its own runCatching, so one failing command does not stop the later ones,
    // and every error is discarded.
    suspend fun restoreObdDefaults() {
        runCatching { channel.command("AT AR") }
        runCatching { channel.command("ATCAF1") }
        runCatching { channel.command("AT SH 7DF") }
    }

    private companion object {
        /**
         * The statuses counted toward modulesReached in both scan paths.
         */
        val REACHED_STATUSES = setOf(FordReadStatus.OK, FordReadStatus.NO_FAULTS)
    }
}
