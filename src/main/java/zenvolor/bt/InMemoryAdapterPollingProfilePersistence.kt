/*
 * Keeps polling profile strings in an in-memory map. Writing again replaces the old value, and a
 * key that was removed or never written reads as null.
 */
package zenvolor.bt

class InMemoryAdapterPollingProfilePersistence : AdapterPollingProfilePersistence {
    private val values = mutableMapOf<String, String>()

    override fun read(key: String): String? = values[key]

    override fun write(key: String, value: String) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }
}
