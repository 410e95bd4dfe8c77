package zenvolor.cluster

import kotlinx.serialization.json.JsonObject
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import java.io.File

/**
 * Stores the cluster configuration JSON in [filesDir], together with saved layout profiles:
 * one JSON file per layout name and slot index, and the active slot per layout.
 */
class ClusterConfigStore(private val filesDir: File) {
    private val configFile = File(filesDir, "cluster_config.json")
    private val profileDir = File(filesDir, "cluster_profiles")

    /** The stored configuration, or an empty object when nothing is stored. */
    fun load(): String = configFile.takeIf { it.isFile }?.readText(Charsets.UTF_8) ?: "{}"

    /** Stores [json] when it is a JSON object; anything else is rejected as invalid input. */
    fun save(json: String): CommercialActionResult<Unit> {
        if (!isConfigObject(json)) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        write(configFile, json)
        return CommercialActionResult.Completed(Unit)
    }

    /** Removes the stored configuration, so [load] returns the defaults again. */
    fun reset() {
        configFile.delete()
    }

    fun loadLayoutProfile(layoutName: String, profileIndex: Int): String? =
        profileFile(layoutName, profileIndex).takeIf { it.isFile }?.readText(Charsets.UTF_8)

    fun saveLayoutProfile(layoutName: String, profileIndex: Int, json: String): CommercialActionResult<Unit> {
        if (!isConfigObject(json)) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
        write(profileFile(layoutName, profileIndex), json)
        return CommercialActionResult.Completed(Unit)
    }

    fun clearLayoutProfile(layoutName: String, profileIndex: Int) {
        profileFile(layoutName, profileIndex).delete()
        if (activeLayoutProfile(layoutName) == profileIndex) activeFile(layoutName).delete()
    }

    fun setActiveLayoutProfile(layoutName: String, profileIndex: Int) {
        write(activeFile(layoutName), profileIndex.toString())
    }

    fun activeLayoutProfile(layoutName: String): Int? =
        activeFile(layoutName).takeIf { it.isFile }?.readText(Charsets.UTF_8)?.trim()?.toIntOrNull()

    /**
     * Makes the stored profile the current configuration and the active slot. Returns true only
     * when the current configuration changed; an empty slot changes nothing.
     */
    fun applyStoredLayoutProfile(layoutName: String, profileIndex: Int): Boolean {
        val json = loadLayoutProfile(layoutName, profileIndex) ?: return false
        setActiveLayoutProfile(layoutName, profileIndex)
        if (json == load()) return false
        return save(json) is CommercialActionResult.Completed
    }

    /** Captures the slot's profile and the active slot now; the returned action puts both back. */
    fun captureProfileRestoration(layoutName: String, profileIndex: Int): () -> Unit {
        val savedJson = loadLayoutProfile(layoutName, profileIndex)
        val active = activeLayoutProfile(layoutName)
        return {
            if (savedJson != null) write(profileFile(layoutName, profileIndex), savedJson)
            else profileFile(layoutName, profileIndex).delete()
            if (active != null) setActiveLayoutProfile(layoutName, active) else activeFile(layoutName).delete()
        }
    }

    private fun profileFile(layoutName: String, profileIndex: Int) =
        File(profileDir, "${safeName(layoutName)}_$profileIndex.json")

    private fun activeFile(layoutName: String) = File(profileDir, "${safeName(layoutName)}.active")

    private fun safeName(layoutName: String) = layoutName.lowercase().replace(Regex("[^a-z0-9_-]"), "_")

    private fun isConfigObject(json: String): Boolean =
        runCatching { clusterJson.parseToJsonElement(json) is JsonObject }.getOrDefault(false)

    private fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        // Written beside the target and renamed, so a reader never sees a half-written file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
