/*
 * Binds a coroutine scope, a telemetry binding and one Compose state into a no-argument callback;
 * each invoke passes those same three objects on.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.telemetry.TelemetryRuntimeBinding
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to MainActivityKt.lambda177 when invoked.
internal class MainActivityKtExternalSyntheticLambda177(
    val scope: CoroutineScope,
    val binding: TelemetryRuntimeBinding,
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The result of lambda177 is returned unchanged, whatever its type.
        return lambda177(scope, binding, state)
    }

    companion object {
        @JvmStatic
        fun create(scope: CoroutineScope, binding: TelemetryRuntimeBinding, state: MutableState<*>): MainActivityKtExternalSyntheticLambda177 {
            return MainActivityKtExternalSyntheticLambda177(scope, binding, state)
        }
    }
}
