package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter

public class DiscardCarSettingsAutofill(
    val presenter: VinAutofillPresenter,
    val state: MutableState<*>,
) : Function0<Any?> {

  /**
   * Takes no argument and forwards the presenter and state captured at creation to
   * discardCarSettingsAutofill.
   */
  override fun invoke() =
      discardCarSettingsAutofill(presenter, state)

  public companion object {
    @JvmStatic
    public fun create(presenter: VinAutofillPresenter, state: MutableState<*>) =
        DiscardCarSettingsAutofill(presenter, state)
  }
}
