/*
 * Forwards a captured state holder and its argument to lambda337, casting the argument to Boolean
 * so that other types fail.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda337(
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda337(state, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(state: MutableState<*>) = MainActivityLambda337(state)
  }
}
