/*
 * Stores learned polling capacity profiles and polling modes in two separate in-memory maps keyed
 * by AdapterRouteKey. Saving again replaces the old entry, and loads return null for a key with
 * nothing saved.
 */
package zenvolor.bt

class InMemoryAdapterPollingProfileStore : AdapterPollingProfileStore {
    private val profiles = mutableMapOf<AdapterRouteKey, LearnedPollingCapacity>()
    /**
     * removeProfile leaves any mode saved under the same key in place.
     */
    private val modes = mutableMapOf<AdapterRouteKey, PollingMode>()

    override fun loadProfile(key: AdapterRouteKey): LearnedPollingCapacity? = profiles[key]

    override fun saveProfile(
        key: AdapterRouteKey,
        profile: LearnedPollingCapacity
    ) {
        profiles[key] = profile
    }

    override fun removeProfile(key: AdapterRouteKey) {
        profiles.remove(key)
    }

    override fun loadMode(key: AdapterRouteKey): PollingMode? = modes[key]

    override fun saveMode(key: AdapterRouteKey, mode: PollingMode) {
        modes[key] = mode
    }
}
