/*
 * Holds eight values, among them the MainActivity instance, a LocalState and the telemetry store,
 * config and binding, and on each no-argument call passes them all to lambda348 in constructor
 * order.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.telemetry.LocalState
import zenvolor.telemetry.PublicTelemetryConfig
import zenvolor.telemetry.TelemetryRuntimeBinding
import zenvolor.telemetry.TelemetryStateStore
import kotlinx.coroutines.CoroutineScope

/**
 * Keeping the activity as a field keeps it reachable for as long as this function object is
 * referenced; being internal, the class is usable only within its module.
 */
internal class MainActivityLambda348(
    val store: TelemetryStateStore,
    val config: PublicTelemetryConfig,
    val activity: MainActivity,
    val localState: LocalState,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val intState: MutableIntState,
    val binding: TelemetryRuntimeBinding,
) : Function0<Any?> {

  override fun invoke() =
      lambda348(store, config, activity, localState, scope, state, intState, binding)

  public companion object {
    @JvmStatic
    public fun create(
      store: TelemetryStateStore,
      config: PublicTelemetryConfig,
      activity: MainActivity,
      localState: LocalState,
      scope: CoroutineScope,
      state: MutableState<*>,
      intState: MutableIntState,
      binding: TelemetryRuntimeBinding,
    ) = MainActivityLambda348(store, config, activity, localState, scope, state, intState, binding)
  }
}
