/*
 * Turns the BMW area's validation health and the manifest's declared platforms into one platform's
 * data status.
 */
@file:JvmName("EdiabasDataHealthKt")

package zenvolor.ediabas.data

fun bmwPlatformDataStatus(
    validation: EdiabasDataValidation,
    manifest: EdiabasDataManifest?,
    platformId: String,
): BmwPlatformDataStatus {
    return when (validation.bmw.status) {
        EdiabasDataHealth.NOT_INSTALLED -> BmwPlatformDataStatus.NOT_INSTALLED
        // A null manifest makes the comparison false, giving PLATFORM_NOT_DECLARED.
        EdiabasDataHealth.READY -> if (manifest
                ?.declaredBmwPlatforms
                ?.contains(platformId) == true
        ) {
            BmwPlatformDataStatus.READY
        } else {
            BmwPlatformDataStatus.PLATFORM_NOT_DECLARED
        }
        else -> BmwPlatformDataStatus.INVALID
    }
}
