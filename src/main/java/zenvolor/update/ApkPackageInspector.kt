/*
 * Reads metadata from an APK file, and the signer digests of the installed app.
 */
package zenvolor.update

import java.io.File

interface ApkPackageInspector {
    fun inspect(apkFile: File): ApkInspectionResult

    fun installedAppSignerDigests(): Set<String>
}
