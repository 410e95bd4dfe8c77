/*
 * Captures three state holders and passes them, in constructor order, to lambda346 on every
 * no-argument call; create does the same as the constructor.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda346(
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
) : Function0<Any?> {

  override fun invoke() =
      lambda346(state0, state1, state2)

  public companion object {
    @JvmStatic
    public fun create(
      state0: MutableState<*>,
      state1: MutableState<*>,
      state2: MutableState<*>,
    ) = MainActivityLambda346(state0, state1, state2)
  }
}
