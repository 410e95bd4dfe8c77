/*
 * Validation outcomes for one area; bmwPlatformDataStatus can only report READY when this is
 * READY.
 */
package zenvolor.ediabas.data

enum class EdiabasDataHealth {
    NOT_INSTALLED,
    INVALID_LAYOUT,
    REQUIRED_INDEX_MISSING,
    REQUIRED_GROUP_DATA_MISSING,
    VERSION_FORMAT_UNSUPPORTED,
    READY,
}
