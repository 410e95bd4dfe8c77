/*
 * Bundles two AtomicReference holders and three State holders into a no-argument function; invoke
 * hands all five to lambda208 in constructor order and returns its result.
 */
package zenvolor

import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.functions.Function0

/**
 * Only the holder objects are stored, so lambda208 sees whatever the references and states contain
 * at the moment invoke runs, not at construction.
 */
public class MainActivityKtExternalSyntheticLambda208 public constructor(
    private val activeTabIndex: AtomicReference<*>,
    private val serviceFunctionsTabIndex: AtomicReference<*>,
    private val galleryForceRefresh: State<*>,
    private val liveIntroShown: State<*>,
    private val liveIntroShownInternal: State<*>,
) : Function0<Object> {

    public companion object {
        @JvmStatic
        public fun create(
          activeTabIndex: AtomicReference<*>,
          serviceFunctionsTabIndex: AtomicReference<*>,
          galleryForceRefresh: State<*>,
          liveIntroShown: State<*>,
          liveIntroShownInternal: State<*>,
        ): MainActivityKtExternalSyntheticLambda208 {
            return MainActivityKtExternalSyntheticLambda208(activeTabIndex,
                serviceFunctionsTabIndex, galleryForceRefresh, liveIntroShown,
                liveIntroShownInternal)
        }
    }

    public override fun invoke(): Object {
        // Argument order must match lambda208's parameters.
        return lambda208(activeTabIndex, serviceFunctionsTabIndex,
            galleryForceRefresh, liveIntroShown, liveIntroShownInternal)
    }
}
