/*
 * Captures a callback; each call casts its one argument to UiPreferences and passes it with the
 * callback to lambda327.
 */
package zenvolor

import zenvolor.ui.state.UiPreferences

public class MainActivityLambda327(
    val callback: Function1<Any?, Unit>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda327(callback, p1 as UiPreferences)

  public companion object {
    @JvmStatic
    public fun create(callback: Function1<Any?, Unit>) = MainActivityLambda327(callback)
  }
}
