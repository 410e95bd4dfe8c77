package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.ModuleProbeResult
import com.welrivex.dashobd.diagnostics.ModuleProber
import com.welrivex.dashobd.vehicle.VehicleModule

import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [ModuleProber.probe] bound to a prober instance. */
private class ModuleProbeReference(
    receiver: ModuleProber
) : FunctionReferenceImpl(
    3,
    receiver,
    ModuleProber::class.java,
    "probe",
    "probe(Lkotlin/jvm/functions/Function2;Lcom/welrivex/dashobd/vehicle/VehicleModule;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend (suspend (String) -> String?, VehicleModule) -> ModuleProbeResult {
    /**
     * The arity of 3 counts send, module and the continuation. The bound receiver is cast back to
     * ModuleProber, and both arguments are passed on unchanged.
     */
    override suspend fun invoke(
        send: suspend (String) -> String?,
        module: VehicleModule
    ): ModuleProbeResult = (receiver as ModuleProber).probe(send, module)
}
