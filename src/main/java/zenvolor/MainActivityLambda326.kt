/*
 * Holds seven state holders and, when called with no argument, hands them to lambda326 in the
 * order they were given to the constructor.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda326(
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
) : Function0<Any?> {

  /**
   * The holders themselves are captured, not their current values, so whatever they contain at
   * call time is what lambda326 receives.
   */
  override fun invoke() =
      lambda326(state0, state1, state2, state3, state4, state5, state6)

  public companion object {
    @JvmStatic
    public fun create(
      state0: MutableState<*>,
      state1: MutableState<*>,
      state2: MutableState<*>,
      state3: MutableState<*>,
      state4: MutableState<*>,
      state5: MutableState<*>,
      state6: MutableState<*>,
    ) = MainActivityLambda326(state0, state1, state2, state3, state4, state5, state6)
  }
}
