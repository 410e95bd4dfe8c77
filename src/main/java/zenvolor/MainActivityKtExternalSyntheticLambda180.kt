/*
 * Adapts a one-argument callback that receives a Boolean into a call on lambda180 with eleven
 * captured objects: the telemetry store, activity, both configs, local state, binding, coroutine
 * scope and four Compose state holders. The argument arrives as Any? because Function1 is used
 * here with untyped parameters, so invoke must cast it before forwarding.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.telemetry.InternalPilotConfig
import zenvolor.telemetry.LocalState
import zenvolor.telemetry.PublicTelemetryConfig
import zenvolor.telemetry.TelemetryRuntimeBinding
import zenvolor.telemetry.TelemetryStateStore
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them, with the Boolean argument, to MainActivityKt.lambda180.
internal class MainActivityKtExternalSyntheticLambda180(
    val store: TelemetryStateStore,
    val activity: MainActivity,
    val publicConfig: PublicTelemetryConfig,
    val localState: LocalState,
    val pilotConfig: InternalPilotConfig,
    val binding: TelemetryRuntimeBinding,
    val scope: CoroutineScope,
    val intState: MutableIntState,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The Boolean goes last, after the captured values in constructor order; a null or
        // non-Boolean argument makes the cast throw, and lambda180 is not reached.
        return lambda180(store, activity, publicConfig, localState, pilotConfig, binding, scope, intState, firstState, secondState, thirdState, o as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(store: TelemetryStateStore, activity: MainActivity, publicConfig: PublicTelemetryConfig, localState: LocalState, pilotConfig: InternalPilotConfig, binding: TelemetryRuntimeBinding, scope: CoroutineScope, intState: MutableIntState, firstState: MutableState<*>, secondState: MutableState<*>, thirdState: MutableState<*>): MainActivityKtExternalSyntheticLambda180 {
            return MainActivityKtExternalSyntheticLambda180(store, activity, publicConfig, localState, pilotConfig, binding, scope, intState, firstState, secondState, thirdState)
        }
    }
}
