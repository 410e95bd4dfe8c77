/*
 * Maps a ModuleUiState to a result by calling lambda218 with the stored ModulesViewModel first and
 * the supplied uiState second.
 */
package zenvolor

import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function1

public class MainActivityKtExternalSyntheticLambda218 public constructor(
    private val model: ModulesViewModel,
) : Function1<ModuleUiState, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
        ): MainActivityKtExternalSyntheticLambda218 {
            return MainActivityKtExternalSyntheticLambda218(model)
        }
    }

    public override fun invoke(uiState: ModuleUiState): Object {
        // The model is fixed per wrapper; only uiState varies between calls.
        return lambda218(model, uiState)
    }
}
