/*
 * Single-argument callable that pairs each incoming ModuleUiState with a stored ModulesViewModel
 * and returns whatever lambda219 produces for the pair.
 */
package zenvolor

import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function1

public class MainActivityKtExternalSyntheticLambda219 public constructor(
    private val model: ModulesViewModel,
) : Function1<ModuleUiState, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          model: ModulesViewModel,
        ): MainActivityKtExternalSyntheticLambda219 {
            // The val model cannot be swapped after construction.
            return MainActivityKtExternalSyntheticLambda219(model)
        }
    }

    public override fun invoke(uiState: ModuleUiState): Object {
        return lambda219(model, uiState)
    }
}
