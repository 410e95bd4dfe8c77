/*
 * Runs the update path against a local HTTPS server. It fetches the manifest that
 * ManifestGenerator builds, parses it, evaluates it with UpdatePolicy against an installed version
 * code, and downloads the APK with KtorApkDownloader. The rule's factory calls manifest() with its
 * defaults, so the served manifest always carries the true size and hash of the 40 000-byte array.
 * The tests that expect rejection instead pass wrong values straight to the downloader. A last
 * test checks that the generator and the parser both refuse malformed input.
 */
package zenvolor.update

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import standin.UpdateServerStandIn
import zenvolor.update.manifest.ManifestGenerationArgs
import zenvolor.update.manifest.ManifestGenerationResult
import zenvolor.update.manifest.ManifestGenerator
import zenvolor.update.manifest.UpdateManifestParser
import zenvolor.update.manifest.UpdateManifestResult
import zenvolor.vin.HttpsStandInProxy
import java.io.File
import java.security.MessageDigest

class UpdateCheckStandInTest {
    /**
     * Each byte is its index times 31, truncated, so the hash is the same on every run.
     */
    private val apk = ByteArray(40_000) { (it * 31).toByte() }
    private val apkName = "DashUI-v1.2.3.apk"
    /**
     * Lower-case hex with two digits per byte, 64 characters in all.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val url = "https://updates.example/release/$apkName"

    // The stand-in is reached as https://updates.example, the clients' own fixed origin.
    @get:Rule
    val updateServer = HttpsStandInProxy { UpdateServerStandIn(manifest(), mapOf(apkName to apk)) }

    private fun manifest(sha: String = sha256, size: Long = apk.size.toLong()): String {
        val result = ManifestGenerator.generate(
            ManifestGenerationArgs(
                versionName = "1.2.3", versionCode = 200, downloadUrl = "https://updates.example/release/$apkName",
                sha256 = sha, sizeBytes = size, publishedAt = "2026-12-01T10:00:00Z", releaseNotes = listOf("Faster scans"),
            )
        )
        return (result as ManifestGenerationResult.Success).json
    }

    /**
     * Follows the app's order: fetch the raw JSON, parse it, then let UpdatePolicy compare the
     * installed code with the manifest's. Either cast fails the test when that step does not
     * succeed.
     */
    private fun check(installed: Long): UpdateCheckResult = runBlocking {
        val fetched = KtorUpdateManifestClient().fetch("https://updates.example/update/latest.json") as UpdateFetchResult.Success
        val parsed = UpdateManifestParser.parse(fetched.rawJson) as UpdateManifestResult.Valid
        UpdatePolicy.evaluate(installed, parsed.manifest)
    }

    @Test
    fun updateCheckFindsNewerReleaseAndDownloadPassesSizeAndHash() {
        val available = check(installed = 150) as UpdateCheckResult.UpdateAvailable
        assertEquals(200L, available.manifest.versionCode)
        // An installed code equal to the manifest's gives UpToDate carrying that code, not
        // UpdateAvailable.
        assertEquals(UpdateCheckResult.UpToDate(200), check(installed = 200))

        val target = File.createTempFile("update", ".apk")
        val result = runBlocking {
            KtorApkDownloader().download(available.manifest.downloadUrl, available.manifest.sizeBytes, available.manifest.sha256, target)
        }
        // Success holds the file it wrote to, and that file's bytes must equal the served array.
        assertEquals(ApkDownloadResult.Success(target), result)
        assertTrue(apk.contentEquals(target.readBytes()))
    }

    @Test
    fun downloadRejectsWrongHashWrongSizeAndForeignUrl() {
        val target = File.createTempFile("update", ".apk")
        val downloader = KtorApkDownloader()
        val wrongHash = runBlocking { downloader.download(url, apk.size.toLong(), "0".repeat(64), target) }
        assertTrue(wrongHash is ApkDownloadResult.HashMismatch)
        // A hash mismatch leaves no file at the target path.
        assertFalse(target.exists())
        val wrongSize = runBlocking { downloader.download(url, apk.size + 1L, sha256, target) }
        // SizeMismatch carries the size that was asked for first (40 001) and the size actually
        // received second (40 000).
        assertEquals(ApkDownloadResult.SizeMismatch(apk.size + 1L, apk.size.toLong()), wrongSize)
        // The allow-list only takes the canonical https release URL.
        val foreign = runBlocking { downloader.download("https://updates.example/release/other.apk", apk.size.toLong(), sha256, target) }
        assertEquals(ApkDownloadResult.NetworkFailure("unsupported update source"), foreign)
    }

    @Test
    fun manifestToolRejectsWhatTheParserRejects() {
        assertTrue(manifest().contains("\"versionCode\": 200"))
        val badHash = ManifestGenerator.generate(
            ManifestGenerationArgs("1.2.3", 200, "http://updates.example/x.apk", sha256, 10, "2026-12-01T10:00:00Z")
        )
        assertTrue(badHash is ManifestGenerationResult.Rejected)
        // A JSON object with a repeated key must be Invalid to the parser.
        assertTrue(UpdateManifestParser.parse("{\"schemaVersion\":1,\"schemaVersion\":1}") is UpdateManifestResult.Invalid)
    }
}
