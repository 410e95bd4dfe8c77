package zenvolor

import androidx.compose.runtime.MutableIntState
import zenvolor.telemetry.TelemetryStateStore
import zenvolor.telemetry.UploadNetwork

// Holds the captured values and forwards them, with the UploadNetwork argument, to saveUploadNetwork.
class SaveUploadNetwork(
    val store: TelemetryStateStore,
    val intState: MutableIntState
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // A null or non-UploadNetwork argument throws at the cast, so saveUploadNetwork only ever receives
        // a non-null UploadNetwork.
        return saveUploadNetwork(store, intState, o as UploadNetwork)
    }

    companion object {
        @JvmStatic
        fun create(store: TelemetryStateStore, intState: MutableIntState): SaveUploadNetwork {
            return SaveUploadNetwork(store, intState)
        }
    }
}
