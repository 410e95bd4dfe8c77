/*
 * Adapts a held MutableState into a no-argument function: invoke passes that state to lambda203
 * and returns whatever it yields.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda203 public constructor(
    private val state: MutableState<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          state: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda203 {
            return MainActivityKtExternalSyntheticLambda203(state)
        }
    }

    public override fun invoke(): Object {
        // The state object itself is passed, not its current value.
        return lambda203(state)
    }
}
