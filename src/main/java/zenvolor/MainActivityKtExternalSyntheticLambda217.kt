/*
 * One-argument function over a ModuleUiState that also carries eight captured values. invoke
 * appends the incoming uiState after context, the two State holders, model, selectedTractFamily,
 * scope, cdResult and moduleActionHost, calls lambda217 and returns its result.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.ui.modules.ModuleActionSessionHost
import zenvolor.ui.modules.ModuleUiState
import zenvolor.ui.modules.ModulesViewModel
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * Context comes first here, ahead of the model; selectedTractFamily is a nullable String captured
 * once, so unlike the State fields it cannot follow later changes.
 */
public class MainActivityKtExternalSyntheticLambda217 public constructor(
    private val context: Context,
    private val state: State<*>,
    private val tractRequiresBridge: State<*>,
    private val model: ModulesViewModel,
    private val selectedTractFamily: String?,
    private val scope: CoroutineScope,
    private val cdResult: MutableState<*>,
    private val moduleActionHost: ModuleActionSessionHost,
) : Function1<ModuleUiState, Object> {

    public companion object {
        @JvmStatic
        public fun create(
          context: Context,
          state: State<*>,
          tractRequiresBridge: State<*>,
          model: ModulesViewModel,
          selectedTractFamily: String?,
          scope: CoroutineScope,
          cdResult: MutableState<*>,
          moduleActionHost: ModuleActionSessionHost,
        ): MainActivityKtExternalSyntheticLambda217 {
            return MainActivityKtExternalSyntheticLambda217(context, state, tractRequiresBridge,
                model, selectedTractFamily, scope, cdResult, moduleActionHost)
        }
    }

    public override fun invoke(uiState: ModuleUiState): Object {
        // uiState is always the last argument.
        return lambda217(context, state, tractRequiresBridge, model,
            selectedTractFamily, scope, cdResult, moduleActionHost, uiState)
    }
}
