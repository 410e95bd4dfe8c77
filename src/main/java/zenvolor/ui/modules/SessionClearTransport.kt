/*
 * Implements ModuleClearTransport for one module: it builds BmwEdiabasClearOps from the runtime's
 * clearBindingFor lookup and the executor, then clears and verifies by module id.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.vehicle.VehicleModule

import zenvolor.diagnostic.BmwEdiabasClearExecutor
import zenvolor.diagnostic.BmwEdiabasClearOps
import zenvolor.diagnostic.ModuleClearResult
import zenvolor.diagnostic.ModuleClearTransport
import zenvolor.diagnostic.MutationResult
import zenvolor.diagnostic.layers.BmwEdiabasRuntime

internal class SessionClearTransport(
    private val runtime: BmwEdiabasRuntime,
    private val executor: BmwEdiabasClearExecutor,
    private val module: VehicleModule,
) : ModuleClearTransport {
    /**
     * A new ops instance is built on each call, and its result is returned unchanged.
     */
    override suspend fun clearAndVerify(): MutationResult<ModuleClearResult> =
        BmwEdiabasClearOps(runtime::clearBindingFor, executor).clearAndVerify(module.id)
}
