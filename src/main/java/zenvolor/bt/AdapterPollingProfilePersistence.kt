/*
 * Plain string key-value storage; the nullable read result allows a key with no value.
 */
package zenvolor.bt

interface AdapterPollingProfilePersistence {
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun remove(key: String)
}
