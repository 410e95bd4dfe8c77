/*
 * Keeps a MutableState and exposes it as a no-argument callable; each invoke passes that state
 * object to lambda215 and returns its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda215 public constructor(
    private val showExitDialog: MutableState<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          showExitDialog: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda215 {
            return MainActivityKtExternalSyntheticLambda215(showExitDialog)
        }
    }

    public override fun invoke(): Object {
        // No value is read from the state here.
        return lambda215(showExitDialog)
    }
}
