/*
 * Turns a MutableState into a callable with no arguments; every invoke forwards the same stored
 * state to lambda205 and returns its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

public class MainActivityKtExternalSyntheticLambda205 public constructor(
    private val state: MutableState<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          state: MutableState<*>,
        ): MainActivityKtExternalSyntheticLambda205 {
            return MainActivityKtExternalSyntheticLambda205(state)
        }
    }

    public override fun invoke(): Object {
        // Writes to the state made after construction show through here, since only the reference
        // is kept.
        return lambda205(state)
    }
}
