/*
 * Folds the BMW and VAG area statuses into one overall status, where any blocking problem outranks
 * readiness.
 */
package zenvolor.ediabas.data

/** Health of each vehicle-family area in the immutable installed data tree. */
data class EdiabasDataValidation(
    val bmw: EdiabasDataAreaHealth,
    val vag: EdiabasDataAreaHealth,
) {
    val overall: EdiabasDataHealth
        get() {
            // BMW is checked before VAG, so when both areas are blocked, BMW's status is reported.
            val blocking = listOf(bmw.status, vag.status).firstOrNull {
                it in setOf(
                    EdiabasDataHealth.INVALID_LAYOUT,
                    EdiabasDataHealth.REQUIRED_INDEX_MISSING,
                    EdiabasDataHealth.REQUIRED_GROUP_DATA_MISSING,
                    EdiabasDataHealth.VERSION_FORMAT_UNSUPPORTED,
                )
            }
            // With nothing blocking, one ready area is enough: BMW READY with VAG NOT_INSTALLED
            // gives READY; any other mix gives NOT_INSTALLED.
            return blocking ?: if (
                bmw.status == EdiabasDataHealth.READY || vag.status == EdiabasDataHealth.READY
            ) {
                EdiabasDataHealth.READY
            } else {
                EdiabasDataHealth.NOT_INSTALLED
            }
        }
}
