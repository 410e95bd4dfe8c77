/*
 * Binds one state holder; each call casts its argument to Boolean and passes the holder and flag
 * to lambda336.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda336(
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda336(state, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(state: MutableState<*>) = MainActivityLambda336(state)
  }
}
