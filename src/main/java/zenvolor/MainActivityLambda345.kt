package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter

public class MainActivityLambda345(
    val presenter: VinAutofillPresenter,
    val state: MutableState<*>,
) : Function0<Any?> {

  /**
   * Takes no argument and forwards the presenter and state captured at creation to lambda345.
   */
  override fun invoke() =
      lambda345(presenter, state)

  public companion object {
    @JvmStatic
    public fun create(presenter: VinAutofillPresenter, state: MutableState<*>) =
        MainActivityLambda345(presenter, state)
  }
}
