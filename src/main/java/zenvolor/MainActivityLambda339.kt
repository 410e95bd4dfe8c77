/*
 * Each call passes the captured state holder and its argument, cast to Boolean, to lambda339,
 * returning its result.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda339(
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda339(state, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(state: MutableState<*>) = MainActivityLambda339(state)
  }
}
