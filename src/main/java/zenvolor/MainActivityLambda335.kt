/*
 * Keeps a read-only state and a coroutine scope and hands both to lambda335 each time the
 * no-argument function is called.
 */
package zenvolor

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

public class MainActivityLambda335(
    val state: State<*>,
    val scope: CoroutineScope,
) : Function0<Any?> {

  override fun invoke() =
      lambda335(state, scope)

  public companion object {
    @JvmStatic
    public fun create(state: State<*>, scope: CoroutineScope) = MainActivityLambda335(state, scope)
  }
}
