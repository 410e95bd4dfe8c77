/*
 * Wraps a presenter and a state holder as a one-argument function that casts its argument to
 * String and passes all three to changeCarSettingsVin.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter

public class ChangeCarSettingsVin(
    val presenter: VinAutofillPresenter,
    val state: MutableState<*>,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      changeCarSettingsVin(presenter, state, p1 as String)

  public companion object {
    @JvmStatic
    public fun create(presenter: VinAutofillPresenter, state: MutableState<*>) =
        ChangeCarSettingsVin(presenter, state)
  }
}
