/*
 * Keeps a learned polling capacity and a polling mode per AdapterRouteKey; only the profile has a
 * remove operation.
 */
package zenvolor.bt

interface AdapterPollingProfileStore {
    fun loadProfile(key: AdapterRouteKey): LearnedPollingCapacity?
    fun saveProfile(key: AdapterRouteKey, profile: LearnedPollingCapacity)
    fun removeProfile(key: AdapterRouteKey)
    fun loadMode(key: AdapterRouteKey): PollingMode?
    fun saveMode(key: AdapterRouteKey, mode: PollingMode)
}
