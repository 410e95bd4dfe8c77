package com.welrivex.dashobd.layers.external

/**
 * Bounds and identifiers for the external-provider wire protocol.
 */
public object ExternalProtocolLimits {
    /** The only supported protocol major version. A different major is incompatible. */
    public const val SUPPORTED_MAJOR_VERSION: Int = 1

    /** Maximum number of capabilities. */
    public const val MAX_CAPABILITIES: Int = 64

    /** Maximum number of entries in any other list. */
    public const val MAX_LIST_SIZE: Int = 256

    /** Maximum length of an individual capability token, in characters. */
    public const val MAX_CAPABILITY_TOKEN_LENGTH: Int = 64

    /** Maximum length of an identifier, in characters. */
    public const val MAX_IDENTIFIER_LENGTH: Int = 128

    /** Maximum number of entries in [ExternalOpaqueMetadata]. */
    public const val MAX_OPAQUE_METADATA_ENTRIES: Int = 16

    /** Maximum length of a single opaque-metadata key, in characters. */
    public const val MAX_OPAQUE_METADATA_KEY_LENGTH: Int = 64

    /** Maximum length of a single opaque-metadata value, in characters. */
    public const val MAX_OPAQUE_METADATA_VALUE_LENGTH: Int = 256

    /** Minimum accepted model year. */
    public const val MIN_MODEL_YEAR: Int = 1900

    /** Maximum accepted model year. */
    public const val MAX_MODEL_YEAR: Int = 2100

    /** Bounds for a request deadline, in milliseconds. */
    public const val MIN_DEADLINE_MS: Long = 1L
    /**
     * Deadlines must fall between 1 ms and 120_000 ms (two minutes), so zero is not a valid
     * deadline. These are const vals and are inlined into callers at compile time, so a changed
     * bound reaches other modules only after they are recompiled.
     */
    public const val MAX_DEADLINE_MS: Long = 120_000L
}
