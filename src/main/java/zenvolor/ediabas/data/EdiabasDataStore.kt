/*
 * Keeps an installed EDIABAS data tree in filesDir/ediabas-data/current next to a properties
 * manifest describing it. Health and content fingerprint are computed from the tree itself through
 * EdiabasDataLayout. writeManifest stores the manifest fields as strings, and manifest() parses
 * them back. manifest() gives null unless both the manifest file and the tree directory exist.
 * remove() deletes both and reports whether either was there.
 */
package zenvolor.ediabas.data

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/** Owns the app-private immutable `current` EDIABAS data snapshot. */
class EdiabasDataStore(private val filesDir: File) {
    internal val storageRoot = File(filesDir, "ediabas-data")
    internal val installedRoot = File(storageRoot, "current")
    private val manifestFile = File(storageRoot, "manifest.properties")

    fun health(): EdiabasDataValidation = EdiabasDataLayout.validate(installedRoot)

    /**
     * Null when the installed tree is not a directory; otherwise the fingerprint EdiabasDataLayout
     * computes over its contents.
     */
    internal fun currentContentFingerprint(): String? =
        installedRoot.takeIf { it.isDirectory }?.let(EdiabasDataLayout::contentFingerprint)

    /** Re-reads the installed tree from local storage instead of trusting mutable installation state. */
    fun revalidate(): EdiabasDataValidation = health()

    fun manifest(): EdiabasDataManifest? {
        if (!manifestFile.isFile || !installedRoot.isDirectory) return null
        // A missing key or an unparsable source, timestamp or count throws inside here, so a
        // damaged manifest yields null instead of an exception.
        return runCatching {
            val properties = Properties()
            FileInputStream(manifestFile).use(properties::load)
            EdiabasDataManifest(
                source = EdiabasDataSource.valueOf(properties.getProperty("source")),
                importedAtMillis = properties.getProperty("importedAtMillis").toLong(),
                root = installedRoot,
                bmwPrgCount = properties.getProperty("bmwPrgCount").toInt(),
                bmwGrpCount = properties.getProperty("bmwGrpCount").toInt(),
                vagEcuFileCount = properties.getProperty("vagEcuFileCount").toInt(),
                formatVersion = properties.getProperty("formatVersion").toInt(),
                contentFingerprint = properties.getProperty("contentFingerprint"),
                declaredBmwPlatforms = properties.getProperty("declaredBmwPlatforms", "")
                    .split(',')
                    .mapNotNull { it.trim().ifEmpty { null } }
                    .toSet(),
            )
        }.getOrNull()
    }

    fun remove(): Boolean {
        // Taken before deleting, so the result says whether there was anything to remove.
        val existed = installedRoot.exists() || manifestFile.exists()
        installedRoot.deleteRecursively()
        manifestFile.delete()
        return existed
    }

    internal fun writeManifest(manifest: EdiabasDataManifest) {
        // Creates the storage root so the output stream below can create the manifest on a first
        // install.
        storageRoot.mkdirs()
        Properties().apply {
            setProperty("source", manifest.source.name)
            setProperty("importedAtMillis", manifest.importedAtMillis.toString())
            setProperty("bmwPrgCount", manifest.bmwPrgCount.toString())
            setProperty("bmwGrpCount", manifest.bmwGrpCount.toString())
            setProperty("vagEcuFileCount", manifest.vagEcuFileCount.toString())
            setProperty("formatVersion", manifest.formatVersion.toString())
            setProperty("contentFingerprint", manifest.contentFingerprint)
            setProperty(
                "declaredBmwPlatforms",
                manifest.declaredBmwPlatforms.joinToString(","),
            )
            FileOutputStream(manifestFile).use { store(it, "ZenvoLor user-supplied EDIABAS data") }
        }
    }
}
