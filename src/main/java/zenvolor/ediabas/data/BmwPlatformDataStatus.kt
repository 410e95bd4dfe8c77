package zenvolor.ediabas.data

/** Readiness of validated BMW-only data for one source-declared platform. */
enum class BmwPlatformDataStatus {
    /** No validated manifest exists. */
    NOT_INSTALLED,

    /** A manifest exists but its validation is not ready. */
    INVALID,

    /** Valid data lacks a source-declared platform coverage identifier. */
    PLATFORM_NOT_DECLARED,

    /** Health, manifest contract and requested platform all validate. */
    READY,
}
