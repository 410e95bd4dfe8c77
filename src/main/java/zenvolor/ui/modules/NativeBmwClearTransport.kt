/*
 * Adapts the EDIABAS clear operations to the ModuleClearTransport interface for one fixed module.
 * Each clearAndVerify call builds a BmwEdiabasClearOps from the runtime's clearBindingFor lookup
 * and the executor, then clears and verifies by the module's id.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.vehicle.VehicleModule

import zenvolor.diagnostic.BmwEdiabasClearExecutor
import zenvolor.diagnostic.BmwEdiabasClearOps
import zenvolor.diagnostic.ModuleClearResult
import zenvolor.diagnostic.ModuleClearTransport
import zenvolor.diagnostic.MutationResult
import zenvolor.diagnostic.layers.BmwEdiabasRuntime

/** Clears a module's codes through the EDIABAS runtime's clear binding for that module. */
internal class NativeBmwClearTransport(
    private val runtime: BmwEdiabasRuntime,
    private val executor: BmwEdiabasClearExecutor,
    private val module: VehicleModule,
) : ModuleClearTransport {
    /**
     * A fresh ops object is made on every call, so this class keeps no clear state between calls.
     */
    override suspend fun clearAndVerify(): MutationResult<ModuleClearResult> =
        BmwEdiabasClearOps(runtime::clearBindingFor, executor).clearAndVerify(module.id)
}
