package zenvolor.bt

/** Key-value storage backend for adapter instance data. */
interface AdapterInstancePersistence {
    /**
     * The result is nullable, so callers must handle a key with no value.
     */
    fun read(key: String): String?
    fun write(key: String, value: String)
}
