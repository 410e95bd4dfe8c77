/*
 * A stateless one-argument callback that casts its argument to AdapterPerformancePollingMode and
 * hands it to lambda194.
 */
package zenvolor

import zenvolor.ui.settings.AdapterPerformancePollingMode

// Forwards the polling mode argument to MainActivityKt.lambda194; captures nothing.
class MainActivityKtExternalSyntheticLambda194 : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        return lambda194(o as AdapterPerformancePollingMode)
    }

    companion object {
        @JvmStatic
        fun create(): MainActivityKtExternalSyntheticLambda194 {
            // With no fields, every instance behaves the same.
            return MainActivityKtExternalSyntheticLambda194()
        }
    }
}
