/*
 * Contract for storing string values by key; read may return null.
 */
package zenvolor.bt

interface QuirksPersistence {
    fun read(key: String): String?

    fun write(key: String, value: String)
}
