/*
 * Turns lambda338 into a one-argument function by fixing its state holder; the argument must be a
 * Boolean.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda338(
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda338(state, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(state: MutableState<*>) = MainActivityLambda338(state)
  }
}
