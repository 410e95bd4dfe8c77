/*
 * Pairs a no-argument callback with one state holder and passes both to lambda329 whenever this
 * no-argument function is invoked.
 */
package zenvolor

import androidx.compose.runtime.MutableState

public class MainActivityLambda329(
    val callback: Function0<Unit>,
    val state: MutableState<*>,
) : Function0<Any?> {

  override fun invoke() =
      lambda329(callback, state)

  public companion object {
    @JvmStatic
    public fun create(callback: Function0<Unit>, state: MutableState<*>) =
        MainActivityLambda329(callback, state)
  }
}
