/*
 * Launches the system installer for a downloaded APK, refusing up front with
 * UnknownSourcesPermissionRequired when this app may not request package installs.
 * launchUnknownSourcesSettings opens the per-app settings screen where the user can grant that
 * permission. launchInstaller turns the file into a content URI through uriForFile and starts an
 * ACTION_VIEW intent, returning any thrown exception as LaunchFailed instead of propagating it.
 */
package zenvolor.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class AndroidUpdateInstaller(
    private val context: Context,
    private val fileProviderAuthority: String = "${context.packageName}.fileprovider",
    private val uriForFile: (File) -> Uri = { file ->
        FileProvider.getUriForFile(context, fileProviderAuthority, file)
    },
) : UpdateInstaller {

    override fun canInstallPackages(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    override fun launchUnknownSourcesSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }

    override fun launchInstaller(apkFile: File): InstallLaunchResult {
        if (!canInstallPackages()) return InstallLaunchResult.UnknownSourcesPermissionRequired

        return try {
            val apkUri = uriForFile(apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The installing app needs this grant to read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

            InstallLaunchResult.Launched
        } catch (error: ActivityNotFoundException) {
            InstallLaunchResult.LaunchFailed(
                error.message ?: "No activity available to handle package installation"
            )
        } catch (error: Exception) {
            InstallLaunchResult.LaunchFailed(error.message ?: "failed to launch installer")
        }
    }
}
