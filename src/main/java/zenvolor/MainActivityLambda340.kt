/*
 * Holds a state holder for lambda340; a null or non-Boolean argument fails the cast before
 * lambda340 runs.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda340(
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda340(state, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(state: MutableState<*>) = MainActivityLambda340(state)
  }
}
