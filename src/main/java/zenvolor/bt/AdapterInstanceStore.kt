package zenvolor.bt

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Throws IllegalArgumentException only for "". Whitespace-only strings pass and are returned
 * unchanged.
 */
private fun String.requireNotEmpty(label: String): String {
    require(isNotEmpty()) { "$label must not be blank" }
    return this
}

/**
 * Saved Wi-Fi adapter slots (name and host:port endpoint) and which one is selected, kept as JSON
 * in [persistence].
 */
class AdapterInstanceStore(private val persistence: AdapterInstancePersistence) {

    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun wifiSlots(): List<AdapterInstanceSlot> =
        persistence.read(WIFI_SLOTS_KEY)
            ?.let { runCatching { json.decodeFromString(ListSerializer(AdapterInstanceSlot.serializer()), it) }.getOrNull() }
            .orEmpty()

    /** The selected slot, or null when none is selected or the selected one no longer exists. */
    @Synchronized
    fun selectedWifiSlot(): AdapterInstanceSlot? {
        val selectedId = persistence.read(SELECTED_WIFI_SLOT_KEY) ?: return null
        return wifiSlots().firstOrNull { it.id == selectedId }
    }

    /** The selected slot when it points at [endpoint]; a connection to another endpoint has none. */
    @Synchronized
    fun selectedWifiSlotForEndpoint(endpoint: String): AdapterInstanceSlot? =
        selectedWifiSlot()?.takeIf { it.endpoint.trim() == endpoint.trim() }

    @Synchronized
    fun selectWifiSlot(slotId: String) {
        require(wifiSlots().any { it.id == slotId.requireNotEmpty("slotId") }) { "Unknown Wi-Fi adapter slot: $slotId" }
        persistence.write(SELECTED_WIFI_SLOT_KEY, slotId)
    }

    @Synchronized
    fun createWifiSlot(name: String, endpoint: String): AdapterInstanceSlot {
        val slot = AdapterInstanceSlot(
            id = UUID.randomUUID().toString(),
            name = name.trim().requireNotEmpty("name"),
            endpoint = endpoint.trim().requireNotEmpty("endpoint"),
        )
        persistence.write(
            WIFI_SLOTS_KEY,
            json.encodeToString(ListSerializer(AdapterInstanceSlot.serializer()), wifiSlots() + slot),
        )
        return slot
    }

    private companion object {
        const val WIFI_SLOTS_KEY = "wifi_slots"
        const val SELECTED_WIFI_SLOT_KEY = "selected_wifi_slot"
    }
}
