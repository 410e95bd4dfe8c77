/*
 * Captures an ExpertModeService and a state holder; each no-argument call forwards both to
 * lambda331 and returns whatever that function returns.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.expertmode.ExpertModeService

public class MainActivityLambda331(
    val service: ExpertModeService,
    val state: MutableState<*>,
) : Function0<Any?> {

  override fun invoke() =
      lambda331(service, state)

  public companion object {
    @JvmStatic
    public fun create(service: ExpertModeService, state: MutableState<*>) =
        MainActivityLambda331(service, state)
  }
}
