// Stand-in for the app's update server (https://updates.example): serves the release manifest at
// /update/latest.json and release APKs under /release/, on 127.0.0.1 only. The app fixes that https origin, so the
// stand-in is reached as the JVM's HTTPS proxy with its own certificate (HttpsOriginStandIn). releaseApk() builds
// a release APK of its own: the app's package at the given version, made by aapt and signed by a key of the
// stand-in's own (JDK keytool and jarsigner), not the app's signer.
package standin

import java.io.File
import java.nio.file.Files

class UpdateServerStandIn(
    private val manifestJson: String,
    private val releases: Map<String, ByteArray>,
) : HttpsOriginStandIn("updates.example") {
    override fun answer(target: String): Answer {
        if (target == "/update/latest.json") return Answer("200 OK", "application/json", manifestJson.toByteArray())
        val bytes = releases[target.removePrefix("/release/")]?.takeIf { target.startsWith("/release/") }
            ?: return Answer("404 Not Found", "text/plain", "not found".toByteArray())
        return Answer("200 OK", "application/vnd.android.package-archive", bytes)
    }

    companion object {
        /** An APK of package [packageName] at [versionCode]/[versionName], signed by a key of the stand-in's own. */
        fun releaseApk(packageName: String, versionCode: Long, versionName: String): ByteArray {
            val dir = Files.createTempDirectory("release-apk").toFile()
            try {
                File(dir, "AndroidManifest.xml").writeText(
                    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
                        """android:versionCode="$versionCode" android:versionName="$versionName"><application/></manifest>"""
                )
                val bin = File(System.getProperty("java.home"), "bin").path
                run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", FRAMEWORK_RES, "-F", "release.apk")
                run(
                    dir, "$bin/keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=update stand-in", "-validity", "2", "-storetype", "PKCS12", "-keystore", "release.p12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD,
                )
                run(dir, "$bin/jarsigner", "-keystore", "release.p12", "-storepass", PASSWORD, "release.apk", "release")
                return File(dir, "release.apk").readBytes()
            } finally {
                dir.deleteRecursively()
            }
        }

        private fun run(dir: File, vararg command: String) {
            val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }

        private const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
        private const val PASSWORD = "release-standin"
    }
}
