/*
 * Holds one MutableState and exposes it as a no-argument function whose invoke calls lambda204
 * with it and returns that result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda204 public constructor(
    private val state: MutableState<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          state: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda204 {
            // Each call builds a new wrapper; none are cached.
            return MainActivityKtExternalSyntheticLambda204(state)
        }
    }

    public override fun invoke(): Object {
        return lambda204(state)
    }
}
