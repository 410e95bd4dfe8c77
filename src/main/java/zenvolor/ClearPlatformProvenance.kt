/*
 * Captures nothing, and every invoke just calls clearPlatformProvenance, so any two instances
 * behave alike.
 */
package zenvolor

class ClearPlatformProvenance : Function0<Any?> {

    override fun invoke(): Any? {
        return clearPlatformProvenance()
    }

    companion object {
        @JvmStatic
        fun create(): ClearPlatformProvenance {
            return ClearPlatformProvenance()
        }
    }
}
