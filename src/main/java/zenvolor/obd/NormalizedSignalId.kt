package zenvolor.obd

/**
 * Readable signal identifier; must not be blank.
 */
@JvmInline
value class NormalizedSignalId(val value: String) {
    /**
     * Blank or whitespace-only values throw IllegalArgumentException at construction.
     */
    init {
        require(value.isNotBlank())
    }
}
