/*
 * Records one ECU data import: source, time, root, file counts, format version, content hash and
 * declared BMW platforms.
 */
package zenvolor.ediabas.data

import java.io.File

data class EdiabasDataManifest(
    val source: EdiabasDataSource,
    val importedAtMillis: Long,
    val root: File,
    val bmwPrgCount: Int,
    val bmwGrpCount: Int,
    val vagEcuFileCount: Int,
    val formatVersion: Int,
    val contentFingerprint: String,
    val declaredBmwPlatforms: Set<String> = emptySet(),
) {
    /**
     * Identical content imported at different times gives different values, because the import
     * time is part of the string.
     */
    val hostAuthorityFingerprint: String
        get() = "${source.name}:$formatVersion:$importedAtMillis:$contentFingerprint"
}
