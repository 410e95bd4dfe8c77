package zenvolor.update.manifest

/**
 * Strictly greater, so an equal code is not an update: 42 against installed 42 returns false.
 */
public fun UpdateManifest.isNewerThan(installedVersionCode: Long): Boolean =
    versionCode > installedVersionCode
