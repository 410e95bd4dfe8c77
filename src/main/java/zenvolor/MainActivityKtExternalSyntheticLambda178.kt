/*
 * Binds a coroutine scope, a telemetry binding, a Compose state and an integer state into a
 * no-argument callback. The state holders themselves are stored, not snapshots of their values, so
 * every call hands over the live objects.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.telemetry.TelemetryRuntimeBinding
import kotlinx.coroutines.CoroutineScope

// Holds the captured values and forwards them to MainActivityKt.lambda178 when invoked.
internal class MainActivityKtExternalSyntheticLambda178(
    val scope: CoroutineScope,
    val binding: TelemetryRuntimeBinding,
    val state: MutableState<*>,
    val intState: MutableIntState
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Arguments go in constructor order, and the result is returned as is.
        return lambda178(scope, binding, state, intState)
    }

    companion object {
        @JvmStatic
        fun create(scope: CoroutineScope, binding: TelemetryRuntimeBinding, state: MutableState<*>, intState: MutableIntState): MainActivityKtExternalSyntheticLambda178 {
            return MainActivityKtExternalSyntheticLambda178(scope, binding, state, intState)
        }
    }
}
