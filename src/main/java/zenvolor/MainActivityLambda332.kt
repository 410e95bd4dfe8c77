/*
 * No-argument function that passes its captured ExpertModeService to lambda332 and returns that
 * call's result.
 */
package zenvolor

import zenvolor.expertmode.ExpertModeService

public class MainActivityLambda332(
    val service: ExpertModeService,
) : Function0<Any?> {

  override fun invoke() =
      lambda332(service)

  public companion object {
    @JvmStatic
    public fun create(service: ExpertModeService) = MainActivityLambda332(service)
  }
}
