/*
 * Holds a single mutable state; a no-argument call passes it to its target function and returns
 * that result. The create factory builds a new instance each time it is called.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda309`(mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$uXad2fD7CxnQSGJ2r_k6xZVspjk`(`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda309` {
            return `MainActivityKt$$ExternalSyntheticLambda309`(mutableState)
        }
    }
}
