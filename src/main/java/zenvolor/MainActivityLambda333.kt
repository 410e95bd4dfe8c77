/*
 * Captures an ExpertModeService; each call casts its argument to Boolean, so null or non-Boolean
 * input fails, then calls lambda333.
 */
package zenvolor

import zenvolor.expertmode.ExpertModeService

public class MainActivityLambda333(
    val service: ExpertModeService,
) : Function1<Any?, Any?> {

  override fun invoke(p1: Any?) =
      lambda333(service, p1 as Boolean)

  public companion object {
    @JvmStatic
    public fun create(service: ExpertModeService) = MainActivityLambda333(service)
  }
}
