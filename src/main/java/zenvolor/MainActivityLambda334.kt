/*
 * Captures nothing; every call simply runs lambda334 and returns its result.
 */
package zenvolor

public class MainActivityLambda334 : Function0<Any?> {

  override fun invoke() =
      lambda334()

  public companion object {
    @JvmStatic
    public fun create() = MainActivityLambda334()
  }
}
