/*
 * Captures a Context and, when invoked without arguments, passes it to lambda349 and returns that
 * result.
 */
package zenvolor

import android.content.Context

public class MainActivityLambda349(
    val context: Context,
) : Function0<Any?> {

  override fun invoke() =
      lambda349(context)

  public companion object {
    @JvmStatic
    public fun create(context: Context) = MainActivityLambda349(context)
  }
}
