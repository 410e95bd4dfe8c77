/*
 * Stores adapter instance strings in an in-memory map that lasts only as long as this object. A
 * key never written reads as null.
 */
package zenvolor.bt

class InMemoryAdapterInstancePersistence : AdapterInstancePersistence {
    private val entries = mutableMapOf<String, String>()

    override fun read(key: String): String? = entries[key]

    override fun write(key: String, value: String) {
        entries[key] = value
    }
}
