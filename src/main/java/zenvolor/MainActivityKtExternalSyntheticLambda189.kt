package zenvolor

import androidx.compose.runtime.MutableIntState
import zenvolor.ediabas.data.EdiabasCorpusImportController

// Holds the captured values and forwards them to MainActivityKt.lambda189 when invoked.
class MainActivityKtExternalSyntheticLambda189(
    val controller: EdiabasCorpusImportController,
    val intState: MutableIntState
) : Function0<Any?> {

    override fun invoke(): Any? {
        // controller and intState are fixed at construction; each call passes the same controller
        // and the intState holder, whose value may have changed since.
        return lambda189(controller, intState)
    }

    companion object {
        @JvmStatic
        fun create(controller: EdiabasCorpusImportController, intState: MutableIntState): MainActivityKtExternalSyntheticLambda189 {
            return MainActivityKtExternalSyntheticLambda189(controller, intState)
        }
    }
}
