/*
 * Adapts a Boolean-taking callback into a call on lambda181 with nine captured objects, among them
 * the telemetry store, local state, the activity, both configs, a coroutine scope and two Compose
 * state holders.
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

// Holds the captured values and forwards them, with the Boolean argument, to MainActivityKt.lambda181.
internal class MainActivityKtExternalSyntheticLambda181(
    val store: TelemetryStateStore,
    val localState: LocalState,
    val activity: MainActivity,
    val publicConfig: PublicTelemetryConfig,
    val pilotConfig: InternalPilotConfig,
    val binding: TelemetryRuntimeBinding,
    val scope: CoroutineScope,
    val intState: MutableIntState,
    val state: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // Argument order follows this constructor, where local state comes before the activity;
        // create, the constructor and this call must stay in the same order when a field changes.
        // A null or non-Boolean argument makes the cast throw.
        return lambda181(store, localState, activity, publicConfig, pilotConfig, binding, scope, intState, state, o as Boolean)
    }

    companion object {
        @JvmStatic
        fun create(store: TelemetryStateStore, localState: LocalState, activity: MainActivity, publicConfig: PublicTelemetryConfig, pilotConfig: InternalPilotConfig, binding: TelemetryRuntimeBinding, scope: CoroutineScope, intState: MutableIntState, state: MutableState<*>): MainActivityKtExternalSyntheticLambda181 {
            return MainActivityKtExternalSyntheticLambda181(store, localState, activity, publicConfig, pilotConfig, binding, scope, intState, state)
        }
    }
}
