/*
 * Wraps attemptCarSettingsAutofill as a no-argument callback. The constructor captures a context,
 * a scope, two states and a presenter, and each invoke passes them on unchanged and returns that
 * function's result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * state0 and state1 share a type. Swapping them here or in create silently changes what
 * attemptCarSettingsAutofill receives.
 */
public class AttemptCarSettingsAutofill(
    val context: Context,
    val scope: CoroutineScope,
    val state0: MutableState<*>,
    val presenter: VinAutofillPresenter,
    val state1: MutableState<*>,
) : Function0<Any?> {

  /**
   * state0 lands in the VIN parameter and state1 in the consent-flag parameter of
   * attemptCarSettingsAutofill, in that order.
   */
  override fun invoke() =
      attemptCarSettingsAutofill(context, scope, state0, presenter, state1)

  public companion object {
    @JvmStatic
    public fun create(
      context: Context,
      scope: CoroutineScope,
      state0: MutableState<*>,
      presenter: VinAutofillPresenter,
      state1: MutableState<*>,
    ) = AttemptCarSettingsAutofill(context, scope, state0, presenter, state1)
  }
}
