/*
 * Ties a telemetry state store, public telemetry config, coroutine scope, two state holders, an
 * integer state and a runtime binding into a no-argument function that forwards all seven to
 * lambda347.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.telemetry.PublicTelemetryConfig
import zenvolor.telemetry.TelemetryRuntimeBinding
import zenvolor.telemetry.TelemetryStateStore
import kotlinx.coroutines.CoroutineScope

/**
 * Because the class is internal, it and its public create can be used only from within the same
 * module.
 */
internal class MainActivityLambda347(
    val store: TelemetryStateStore,
    val config: PublicTelemetryConfig,
    val scope: CoroutineScope,
    val state0: MutableState<*>,
    val intState: MutableIntState,
    val binding: TelemetryRuntimeBinding,
    val state1: MutableState<*>,
) : Function0<Any?> {

  override fun invoke() =
      lambda347(store, config, scope, state0, intState, binding, state1)

  public companion object {
    @JvmStatic
    public fun create(
      store: TelemetryStateStore,
      config: PublicTelemetryConfig,
      scope: CoroutineScope,
      state0: MutableState<*>,
      intState: MutableIntState,
      binding: TelemetryRuntimeBinding,
      state1: MutableState<*>,
    ) = MainActivityLambda347(store, config, scope, state0, intState, binding, state1)
  }
}
