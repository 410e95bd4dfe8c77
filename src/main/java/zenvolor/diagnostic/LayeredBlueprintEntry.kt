package zenvolor.diagnostic

import kotlinx.serialization.Serializable

/** One blueprint entry: a layer's planned status and its allocated and reserved budgets. */
@Serializable
data class LayeredBlueprintEntry(
    val layerId: String,
    val planStatus: String,
    val allocatedBudgetMs: Long,
    val reservedBudgetMs: Long = 0L,
)
