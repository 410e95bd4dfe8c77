package zenvolor

/**
 * Captures nothing, yet create always returns a new instance.
 */
class MainActivityKtExternalSyntheticLambda285 : Function0<Any?> {

    override fun invoke(): Any? {
        return clearPlatformProvenance()
    }

    companion object {
        @JvmStatic
        fun create(): MainActivityKtExternalSyntheticLambda285 {
            return MainActivityKtExternalSyntheticLambda285()
        }
    }
}
