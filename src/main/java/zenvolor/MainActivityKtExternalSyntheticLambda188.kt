/*
 * Wraps an activity result launcher as a no-argument callback; its type arguments are
 * star-projected, so a launcher of any input and output type is accepted.
 */
package zenvolor

import androidx.activity.compose.ManagedActivityResultLauncher

// Holds the captured launcher and forwards it to MainActivityKt.lambda188 when invoked.
class MainActivityKtExternalSyntheticLambda188(
    val launcher: ManagedActivityResultLauncher<*, *>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda188(launcher)
    }

    companion object {
        @JvmStatic
        fun create(launcher: ManagedActivityResultLauncher<*, *>): MainActivityKtExternalSyntheticLambda188 {
            return MainActivityKtExternalSyntheticLambda188(launcher)
        }
    }
}
