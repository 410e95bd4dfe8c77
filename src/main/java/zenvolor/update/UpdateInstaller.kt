/*
 * Platform hooks for installing an APK: permission check, settings screen, installer launch.
 */
package zenvolor.update

import java.io.File

interface UpdateInstaller {
    fun canInstallPackages(): Boolean

    fun launchUnknownSourcesSettings()

    fun launchInstaller(apkFile: File): InstallLaunchResult
}
