/*
 * Keeps learned polling budgets and polling modes for each adapter route as strings in a key-value
 * persistence. Each key is the route key's hash, prefixed with p: for budgets and m: for modes, so
 * both can be stored for the same route. Budgets are saved as five pipe-separated fields in a
 * fixed order and read back in that order. Any unreadable stored value loads as null instead of
 * throwing.
 */
package zenvolor.bt

internal class SerializedAdapterPollingProfileStore(
    private val persistence: AdapterPollingProfilePersistence
) : AdapterPollingProfileStore {

    override fun loadProfile(key: AdapterRouteKey): LearnedPollingCapacity? {
        val raw = persistence.read("p:${key.hash()}") ?: return null
        val parts = raw.split('|')
        // Any field count other than five means no profile, and bad numbers are caught by
        // runCatching below.
        if (parts.size != 5) return null
        return runCatching {
            LearnedPollingCapacity(
                PollingCapacityBudget(
                    transactionsPerSecond = parts[0].toDouble(),
                    payloadsPerSecond = parts[1].toDouble(),
                    maxBatchSize = parts[2].toInt(),
                    transactionHeadroom = parts[3].toDouble(),
                    maxEstimatedWorkMs = parts[4].toLong()
                )
            )
        }.getOrNull()
    }

    override fun saveProfile(key: AdapterRouteKey, profile: LearnedPollingCapacity) {
        val budget = profile.budget
        persistence.write(
            "p:${key.hash()}",
            "${budget.transactionsPerSecond}|${budget.payloadsPerSecond}|${budget.maxBatchSize}|" +
                "${budget.transactionHeadroom}|${budget.maxEstimatedWorkMs}"
        )
    }

    override fun removeProfile(key: AdapterRouteKey) {
        persistence.remove("p:${key.hash()}")
    }

    override fun loadMode(key: AdapterRouteKey): PollingMode? {
        val raw = persistence.read("m:${key.hash()}") ?: return null
        // A stored name that matches no PollingMode constant loads as null.
        return runCatching { PollingMode.valueOf(raw) }.getOrNull()
    }

    override fun saveMode(key: AdapterRouteKey, mode: PollingMode) {
        persistence.write("m:${key.hash()}", mode.name)
    }
}
