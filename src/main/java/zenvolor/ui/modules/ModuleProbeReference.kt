package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.ModuleProbeResult
import com.welrivex.dashobd.diagnostics.ModuleProber
import com.welrivex.dashobd.vehicle.VehicleModule

/** Function reference to [ModuleProber.probe] bound to a prober instance. */
private class ModuleProbeReference(
    private val receiver: ModuleProber
) : suspend (suspend (String) -> String, VehicleModule) -> ModuleProbeResult {
    /**
     * Both arguments are passed on unchanged to the bound prober.
     */
    override suspend fun invoke(
        send: suspend (String) -> String,
        module: VehicleModule
    ): ModuleProbeResult = receiver.probe(send, module)
}
