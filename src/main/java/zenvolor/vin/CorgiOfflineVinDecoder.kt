/*
 * Decodes a 17-character VIN on the device against a vPIC SQLite snapshot that ships as an app
 * asset. decode cleans and validates the VIN, resolves a model year from its tenth character and
 * looks up the WMI. It then matches pattern rows from the VIN schemas valid for that WMI and year
 * against the rest of the VIN, and folds the best matches into an NhtsaVinResult that reports
 * problems as warnings. On first use the database file is copied, or gunzipped, from assets into
 * noBackupFilesDir and opened once per instance. A per-instance lock guards the handle and a
 * process-wide lock guards the copy; close releases the handle, and a later decode reopens it.
 */
package zenvolor.vin

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.welrivex.dashobd.vehicle.ModelYearResolution
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.resolvedYearOrNull
import com.welrivex.dashobd.vin.InvalidVinException
import com.welrivex.dashobd.vin.NhtsaVinResult
import com.welrivex.dashobd.vin.VinDecodeClient
import java.io.File
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Local, privacy-preserving VIN decoder backed by a bundled Corgi lite vPIC
 * SQLite snapshot. Calls stay on the device; the full VIN is never persisted or
 * included in logs by this class.
 */
class CorgiOfflineVinDecoder(
    context: Context,
    private val assetPath: String = "vin/vpic.lite.db",
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : VinDecodeClient, AutoCloseable {

    /**
     * Only the application context is kept, so a shorter-lived context passed to the constructor
     * is not retained.
     */
    private val appContext = context.applicationContext
    /**
     * Guards opening and closing of openDatabase within this instance; the asset copy uses the
     * separate companion INFLATE_LOCK instead.
     */
    private val databaseLock = Any()

    /**
     * Volatile so the unlocked fast-path read in database() sees a handle that another thread
     * published inside the lock.
     */
    @Volatile
    private var openDatabase: SQLiteDatabase? = null

    /**
     * Runs on ioDispatcher because decoding copies files and runs SQLite queries. Any exception
     * from decodeInternal, including InvalidVinException for a malformed VIN and I/O or SQL
     * errors, comes back as a failed Result rather than being thrown.
     */
    override suspend fun decode(vin: String, modelYear: Int?): Result<NhtsaVinResult> =
        withContext(ioDispatcher) {
            runCatching { decodeInternal(vin, modelYear) }
        }

    override fun close() {
        // After close, the next decode finds openDatabase null and opens the file again through
        // database(), so close does not make the instance unusable.
        synchronized(databaseLock) {
            openDatabase?.close()
            openDatabase = null
        }
    }

    /**
     * Resolves the model year from the VIN year code and the optional hints.
     */
    internal fun resolveModelYearEvidence(
        yearCode: Char,
        explicitHint: Int? = null,
        authoritativeDecodedYear: Int? = null,
    ): ModelYearResolution = VinDecoder.resolveModelYear(
        code = yearCode,
        explicitHint = explicitHint,
        authoritativeDecoderYear = authoritativeDecodedYear,
    )

    /**
     * The result always carries the cleaned VIN. A missing WMI, a bad check digit or no pattern
     * match each add a warning rather than failing the decode, and those warnings end up in
     * errorCode and errorText.
     */
    private fun decodeInternal(vin: String, modelYear: Int?): NhtsaVinResult {
        val cleanVin = vin.trim().uppercase(Locale.ROOT)
        validateVin(cleanVin)

        // Index 9 is the tenth VIN character, the model-year code; the caller's modelYear is
        // passed only as a hint to the resolver.
        val resolution = resolveModelYearEvidence(cleanVin[9], explicitHint = modelYear)
        val effectiveModelYear = resolution.resolvedYearOrNull()
        val wmi = extractWmi(cleanVin)
        val db = database()
        val warnings = mutableListOf<String>()

        // When the WMI is absent from the snapshot, the make is still derived from the WMI code by
        // VinDecoder.makeFromWmi and the other fields stay null.
        val wmiInfo = getWmi(db, wmi) ?: WmiInfo(
            code = wmi,
            manufacturer = null,
            make = VinDecoder.makeFromWmi(wmi),
            country = null,
            vehicleType = null,
            region = null,
        ).also { warnings.add("WMI not found in offline vPIC database") }

        // The check digit is tested only when the VIN starts with 1 to 5, so other VINs never get
        // this warning. A failed check is a warning, not an error.
        if (cleanVin[0] in '1'..'5' && !isCheckDigitValid(cleanVin)) {
            warnings.add("Invalid VIN check digit")
        }

        // Schemas are selected by year, so without a resolved positive year no pattern query runs
        // and the result carries only the WMI data plus the no-match warning.
        val patterns = if (effectiveModelYear == null || effectiveModelYear <= 0) {
            emptyList()
        } else {
            // vds is indices 3..8, six characters that include the check digit at index 8, and vis
            // is indices 9..16. Pattern positions are computed relative to these offsets.
            getPatternMatches(
                db = db,
                wmi = wmi,
                modelYear = effectiveModelYear,
                vds = cleanVin.substring(3, 9),
                vis = cleanVin.substring(9, 17),
            )
        }

        if (patterns.isEmpty()) {
            warnings.add("No matching vPIC pattern found")
        }

        return toNhtsaResult(cleanVin, effectiveModelYear, wmiInfo, patterns, warnings)
    }

    /**
     * Double-checked locking: the unlocked read returns a handle that is already open; otherwise
     * the lock is taken and openDatabase is rechecked, so two threads cannot both open the file.
     */
    private fun database(): SQLiteDatabase {
        openDatabase?.let { return it }
        return synchronized(databaseLock) {
            // Opened read-write because the index below is created in the copied file. CREATE
            // INDEX IF NOT EXISTS is a no-op after the first open, and the index on
            // Pattern.VinSchemaId serves the schema-id joins in getPatterns.
            openDatabase ?: SQLiteDatabase.openDatabase(
                ensureDatabaseFile().path,
                null,
                SQLiteDatabase.OPEN_READWRITE,
            ).also { db ->
                db.execSQL("CREATE INDEX IF NOT EXISTS $PATTERN_SCHEMA_INDEX ON Pattern(VinSchemaId)")
                // Assigned only after the index statement succeeds, so a failure leaves
                // openDatabase null and the next call retries.
                openDatabase = db
            }
        }
    }

    /**
     * The copy lives in noBackupFilesDir under vin/. A file no larger than MIN_DB_BYTES is treated
     * as missing or incomplete and is replaced.
     */
    private fun ensureDatabaseFile(): File {
        val dir = File(appContext.noBackupFilesDir, "vin")
        val target = File(dir, DB_FILE_NAME)
        if (target.isFile && target.length() > MIN_DB_BYTES) return target

        // The size check is repeated inside the process-wide lock because another thread, possibly
        // from a different decoder instance, may have finished the copy while this one waited.
        synchronized(INFLATE_LOCK) {
            if (target.isFile && target.length() > MIN_DB_BYTES) return target
            if (!dir.exists()) dir.mkdirs()

            // The asset is written under a temporary name and renamed only when complete, so an
            // interrupted copy never leaves a partial file under the final name. A stale tmp from
            // an earlier attempt is removed first.
            val tmp = File(dir, "$DB_FILE_NAME.tmp")
            if (tmp.exists()) tmp.delete()
            copyBundledDatabase(tmp)
            // An undersized target is deleted before the rename so renameTo does not have to
            // replace a file. If the rename still fails, check throws IllegalStateException, which
            // decode returns as a failure.
            if (target.exists()) target.delete()
            check(tmp.renameTo(target)) { "Unable to prepare offline VIN database" }
            return target
        }
    }

    /**
     * The uncompressed asset at assetPath is preferred; if opening it fails, the same path with
     * .gz appended is gunzipped instead. If neither asset exists, the second open throws and the
     * error reaches decode's Result.
     */
    private fun copyBundledDatabase(destination: File) {
        val direct = runCatching { appContext.assets.open(assetPath) }.getOrNull()
        if (direct != null) {
            // use closes both streams even when the copy throws.
            direct.use { input ->
                destination.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            return
        }

        appContext.assets.open("$assetPath.gz").use { input ->
            GZIPInputStream(input.buffered()).use { gzip ->
                destination.outputStream().buffered().use { output -> gzip.copyTo(output) }
            }
        }
    }

    /**
     * Accepts exactly 17 characters from 0-9 and A-Z, excluding I, O and Q. Because decodeInternal
     * uppercases first, lowercase input passes. The exception message leaves the VIN out.
     */
    private fun validateVin(vin: String) {
        if (vin.length != 17 || vin.any { it in "IOQ" } || !vin.all { it in '0'..'9' || it in 'A'..'Z' }) {
            throw InvalidVinException("VIN failed structural validation; input redacted")
        }
    }

    /**
     * When the third character is 9, the characters at indices 11..13 are appended to give a
     * six-character code; for example "AB9" with "XYZ" at indices 11-13 yields "AB9XYZ". Otherwise
     * the first three characters are returned. The length condition always holds after
     * validateVin.
     */
    private fun extractWmi(vin: String): String {
        val first3 = vin.substring(0, 3)
        return if (first3[2] == '9' && vin.length >= 14) {
            first3 + vin.substring(11, 14)
        } else {
            first3
        }
    }

    /**
     * Each character becomes a number, digits as themselves and letters via TRANSLITERATION. Each
     * number is multiplied by its position weight, and the sum is taken mod 11, with remainder 10
     * written as X. For example, a weighted sum of 351 gives 351 % 11 = 10, so index 8 must be
     * 'X'; a sum of 350 gives 9 and needs '9'.
     */
    private fun isCheckDigitValid(vin: String): Boolean {
        val sum = vin.withIndex().sumOf { (index, c) ->
            val value = if (c.isDigit()) c - '0' else TRANSLITERATION[c] ?: 0
            value * CHECK_DIGIT_WEIGHTS[index]
        }
        var remainder = sum % 11
        val expected = if (remainder == 10) 'X' else ('0'.code + remainder).toChar()
        return vin[8] == expected
    }

    /**
     * The LEFT JOINs keep the WMI row when the manufacturer, make, country or vehicle type rows
     * are missing, leaving those columns null. Several Wmi_Make links produce several rows, and
     * ordering by CreatedOn with LIMIT 1 keeps one. region buckets a few country names and maps
     * everything else, including a null country, to OTHER.
     */
    private fun getWmi(db: SQLiteDatabase, wmi: String): WmiInfo? =
        rows(
            db = db,
            sql = """
                SELECT
                    w.Wmi as code,
                    m.Name as manufacturer,
                    ma.Name as make,
                    c.Name as country,
                    vt.Name as vehicleType,
                    CASE
                        WHEN c.Name IN ('UNITED STATES', 'CANADA', 'MEXICO') THEN 'NORTH AMERICA'
                        WHEN c.Name IN ('JAPAN', 'KOREA', 'CHINA', 'TAIWAN') THEN 'ASIA'
                        WHEN c.Name IN ('GERMANY', 'UNITED KINGDOM', 'ITALY', 'FRANCE', 'SWEDEN') THEN 'EUROPE'
                        ELSE 'OTHER'
                    END as region
                FROM Wmi w
                LEFT JOIN Manufacturer m ON w.ManufacturerId = m.Id
                LEFT JOIN Wmi_Make wm ON w.Id = wm.WmiId
                LEFT JOIN Make ma ON wm.MakeId = ma.Id
                LEFT JOIN Country c ON w.CountryId = c.Id
                LEFT JOIN VehicleType vt ON w.VehicleTypeId = vt.Id
                WHERE w.Wmi = ?
                ORDER BY w.CreatedOn DESC
                LIMIT 1
            """.trimIndent(),
            args = listOf(wmi),
        ).firstOrNull()?.let {
            // Built only when some Wmi row has this code; otherwise null is returned, and
            // decodeInternal substitutes its fallback WmiInfo.
            WmiInfo(
                code = it.string("code"),
                manufacturer = it.string("manufacturer"),
                make = it.string("make"),
                country = it.string("country"),
                vehicleType = it.string("vehicleType"),
                region = it.string("region"),
            )
        }

    /**
     * A schema qualifies when the year lies within its YearFrom..YearTo range for this WMI, and a
     * null YearTo is open-ended. For example, YearFrom 2015 with YearTo null matches 2015 and
     * every later year. The year is bound as text because rawQuery takes string arguments.
     */
    private fun getValidSchemas(db: SQLiteDatabase, wmi: String, modelYear: Int): List<ValidSchema> =
        rows(
            db = db,
            sql = """
                SELECT DISTINCT vs.Id as SchemaId, vs.Name as SchemaName
                FROM Wmi w
                JOIN Wmi_VinSchema wvs ON w.Id = wvs.WmiId
                JOIN VinSchema vs ON wvs.VinSchemaId = vs.Id
                WHERE w.Wmi = ?
                  AND ? >= wvs.YearFrom
                  AND (wvs.YearTo IS NULL OR ? <= wvs.YearTo)
            """.trimIndent(),
            args = listOf(wmi, modelYear.toString(), modelYear.toString()),
        ).mapNotNull {
            // Rows whose id is null or not numeric are dropped; a missing name becomes an empty
            // string.
            val id = it.int("SchemaId") ?: return@mapNotNull null
            ValidSchema(id, it.string("SchemaName").orEmpty())
        }

    /**
     * An empty id list returns early without querying. One ? is generated per id, so two ids give
     * IN (?,?). The second UNION ALL branch turns every Model pattern into a synthetic Make row:
     * the model id in AttributeId is mapped through Make_Model to a make name, which is stored in
     * AttributeId with a null LookupTable so it later counts as a direct value.
     */
    private fun getPatterns(db: SQLiteDatabase, schemaIds: List<Int>): List<PatternRow> {
        if (schemaIds.isEmpty()) return emptyList()
        val placeholders = schemaIds.joinToString(",") { "?" }
        return rows(
            db = db,
            sql = """
                WITH ValidSchemas AS (
                    SELECT vs.Id, vs.Name
                    FROM VinSchema vs
                    WHERE vs.Id IN ($placeholders)
                )
                SELECT DISTINCT
                    p.Keys as Pattern,
                    e.Id as ElementId,
                    e.Name as ElementName,
                    e.Code as ElementCode,
                    e.GroupName as GroupName,
                    e.Description as Description,
                    e.LookupTable as LookupTable,
                    p.AttributeId as AttributeId,
                    vs.Name as SchemaName,
                    e.weight as ElementWeight
                FROM Pattern p
                JOIN Element e ON p.ElementId = e.Id
                JOIN ValidSchemas vs ON p.VinSchemaId = vs.Id

                UNION ALL

                SELECT
                    p.Keys as Pattern,
                    (SELECT Id FROM Element WHERE Name = 'Make' LIMIT 1) as ElementId,
                    'Make' as ElementName,
                    'MK' as ElementCode,
                    'Vehicle' as GroupName,
                    NULL as Description,
                    NULL as LookupTable,
                    m.Name as AttributeId,
                    vs.Name as SchemaName,
                    (SELECT weight FROM Element WHERE Name = 'Make' LIMIT 1) as ElementWeight
                FROM Pattern p
                JOIN Element e ON p.ElementId = e.Id
                JOIN ValidSchemas vs ON p.VinSchemaId = vs.Id
                JOIN Make_Model mm ON mm.ModelId = CAST(p.AttributeId AS INTEGER)
                JOIN Make m ON m.Id = mm.MakeId
                WHERE e.Name = 'Model'
            """.trimIndent(),
            args = schemaIds.map { it.toString() },
        ).map {
            // Missing text columns become empty strings and missing numbers become 0, so no row is
            // dropped here. resolvedValue stays null until getPatternMatches fills it.
            PatternRow(
                pattern = it.string("Pattern").orEmpty(),
                elementId = it.int("ElementId") ?: 0,
                elementName = it.string("ElementName").orEmpty(),
                elementCode = it.string("ElementCode").orEmpty(),
                groupName = it.string("GroupName"),
                description = it.string("Description"),
                lookupTable = it.string("LookupTable"),
                attributeId = it.string("AttributeId").orEmpty(),
                schemaName = it.string("SchemaName").orEmpty(),
                elementWeight = it.double("ElementWeight") ?: 0.0,
            )
        }
    }

    /**
     * The flow runs from qualifying schemas to their pattern rows, with attribute ids resolved to
     * names. Each row is then scored against the VIN and low scores are dropped. Finally, rows are
     * ordered per element name so the best candidate comes first, which toNhtsaResult relies on
     * because firstValue takes the first match.
     */
    private fun getPatternMatches(
        db: SQLiteDatabase,
        wmi: String,
        modelYear: Int,
        vds: String,
        vis: String,
    ): List<CorgiPatternMatch> {
        val validSchemas = getValidSchemas(db, wmi, modelYear)
        // With no valid schema, no pattern query runs.
        if (validSchemas.isEmpty()) return emptyList()

        val patterns = getPatterns(db, validSchemas.map { it.id })
            .filter {
                val table = it.lookupTable
                table == null || (table in LOOKUP_TABLES && !table.contains("vNCSA"))
            }

        // onEach mutates the PatternRow objects in place, so resolvedValue is set before any
        // scoring reads it.
        val directRows = patterns.filter { it.lookupTable == null }.onEach { row ->
            row.resolvedValue = row.attributeId
        }
        val lookupRows = patterns.filter { it.lookupTable != null }
            .groupBy { it.lookupTable!! }

        // One query per table covers all distinct ids of that table. An id with no name in the
        // table keeps its raw attribute id as the value.
        lookupRows.forEach { (table, rowsForTable) ->
            val values = lookupValues(db, table, rowsForTable.map { it.attributeId }.distinct())
            rowsForTable.forEach { row ->
                row.resolvedValue = values[row.attributeId] ?: row.attributeId
            }
        }

        // Heavier elements come first and, at equal weight, shorter patterns; this order decides
        // ties in the stable sorts and in maxByOrNull below.
        val allRows = (directRows + lookupRows.values.flatten()).sortedWith(
            compareByDescending<PatternRow> { it.elementWeight }
                .thenBy { it.pattern.length },
        )

        // The schema of the best-scoring Model row decides whose plant rows may count. maxByOrNull
        // keeps the first of equal scores, and the result is null when no Model row exists.
        val bestSchema = allRows
            .filter { it.elementName == "Model" }
            .maxByOrNull {
                // Rows whose pattern contains | are scored against a single character, VIN index
                // 10 (vis[1]); all other rows are scored against the 14 characters from index 3
                // onward.
                val input = if (it.pattern.contains('|')) vis.getOrNull(1)?.toString().orEmpty() else vds + vis
                calculateConfidence(it.pattern, input)
            }
            ?.schemaName

        val scored = allRows.map { row ->
            val isVdsPattern = row.pattern.contains('|')
            val rawConfidence = if (isVdsPattern) {
                calculateConfidence(row.pattern, vis.getOrNull(1)?.toString().orEmpty())
            } else {
                calculateConfidence(row.pattern, vds + vis)
            }
            // Plant rows from any schema other than bestSchema are forced to 0 and so removed by
            // the filter below; with no Model row, all plant rows go.
            val confidence = if (row.elementName.contains("plant", ignoreCase = true) &&
                (bestSchema == null || row.schemaName != bestSchema)
            ) {
                0.0
            } else {
                rawConfidence
            }
            // Positions are 0-based VIN indices taken from the raw characters before |, starting
            // at 9 for patterns with | and at 3 otherwise. For example, "AB*[0-9]" gives 3..10,
            // because each bracket-class character counts.
            val positions = row.pattern.substringBefore("|").indices.map { idx ->
                if (isVdsPattern) 9 + idx else 3 + idx
            }
            // attributeId and value both carry the resolved value rather than the original id. A
            // pattern with | is tagged VIS, any other VDS.
            CorgiPatternMatch(
                elementName = row.elementName,
                elementCode = row.elementCode,
                attributeId = row.resolvedValue,
                value = row.resolvedValue,
                schemaName = row.schemaName,
                confidence = confidence,
                lookupTable = row.lookupTable,
                groupName = row.groupName,
                elementWeight = row.elementWeight,
                patternType = if (isVdsPattern) PatternType.VIS else PatternType.VDS,
                rawPattern = row.pattern,
                positions = positions,
            )
        }.filter {
            // Plant rows survive above 0.3 and all others need more than 0.5, so a row of only
            // wildcards, which scores exactly 0.5, is dropped.
            if (it.elementName.contains("plant", ignoreCase = true)) {
                it.confidence > 0.3
            } else {
                it.confidence > 0.5
            }
        }

        // Counts how often each value occurs among non-Model matches; this count is the second key
        // when ordering Model candidates below.
        val valueCounts = scored
            .filter { it.elementName != "Model" }
            .groupingBy { it.value }
            .eachCount()

        // Groups keep the order in which element names first appear in scored. Within a group,
        // entries sort by higher confidence, then, for Model, by larger valueCounts, then by more
        // positions. distinctBy keeps only the first of entries that share value, positions and
        // schema.
        return scored.groupBy { it.elementName }
            .flatMap { (_, items) ->
                items.sortedWith(
                    compareByDescending<CorgiPatternMatch> { it.confidence }
                        .thenByDescending { item ->
                            if (item.elementName == "Model") {
                                valueCounts[item.value] ?: 0
                            } else {
                                0
                            }
                        }
                        .thenByDescending { it.positions.size },
                ).distinctBy { "${it.value}|${it.positions.joinToString(",")}|${it.schemaName}" }
            }
    }

    /**
     * tableName is placed into the SQL text directly, so it is accepted only when listed in
     * LOOKUP_TABLES. Ids are compared as text on both sides via CAST, so "12" matches integer Id
     * 12. Rows with a null id or name are skipped.
     */
    private fun lookupValues(db: SQLiteDatabase, tableName: String, ids: List<String>): Map<String, String> {
        if (ids.isEmpty() || tableName !in LOOKUP_TABLES) return emptyMap()
        return rows(
            db = db,
            sql = "SELECT CAST(Id AS TEXT) as Id, Name FROM $tableName WHERE CAST(Id AS TEXT) IN (${ids.joinToString(",") { "?" }})",
            args = ids,
        ).mapNotNull { row ->
            val id = row.string("Id") ?: return@mapNotNull null
            val name = row.string("Name") ?: return@mapNotNull null
            id to name
        }.toMap()
    }

    /**
     * Returns a score from 0 to 1 for how specifically the pattern fits the input; a blank pattern
     * or input scores 0.
     */
    private fun calculateConfidence(pattern: String, input: String): Double {
        if (pattern.isBlank() || input.isBlank()) return 0.0
        val segments = pattern.split('|')
        val vdsPattern = segments.first()
        // For a pattern such as "ABCDE|X5", the second character after | ('5') is compared with
        // the single input character: equal gives 1.0, '*' gives 0.8 and anything else 0.0.
        // Patterns with | whose part before | is not five characters long fall through to the
        // general scoring.
        if (segments.size > 1 && vdsPattern.length == 5) {
            val mapping = segments.getOrNull(1)?.getOrNull(1) ?: return 0.0
            val value = input.firstOrNull() ?: return 0.0
            return when {
                mapping == '*' -> 0.8
                mapping == value -> 1.0
                else -> 0.0
            }
        }

        // The input must first match the part before |. Each pattern item then scores 1 for a
        // matching literal, 0.8 for a bracket class (0.7 if it contains -) and 0.5 for a wildcard,
        // averaged over the items. For example, "AB*[0-9]" against "ABC5…" gives (2 + 0.7 + 0.5) /
        // 4 = 0.8.
        if (!input.matchesPattern(vdsPattern)) return 0.0
        var specificChars = 0.0
        var wildcardChars = 0.0
        var characterClasses = 0.0
        var totalChars = 0.0
        var i = 0
        var j = 0
        // Stops at the end of either string, so input characters beyond the pattern do not lower
        // the score.
        while (i < vdsPattern.length && j < input.length) {
            when (vdsPattern[i]) {
                '*' -> {
                    wildcardChars++
                    totalChars++
                    i++
                    j++
                }
                '[' -> {
                    val closeIndex = vdsPattern.indexOf(']', startIndex = i)
                    if (closeIndex < 0) break
                    val classContent = vdsPattern.substring(i + 1, closeIndex)
                    characterClasses += if (classContent.contains('-')) 0.7 else 0.8
                    totalChars++
                    i = closeIndex + 1
                    j++
                }
                else -> {
                    // This loop advances exactly like matchesSimplePattern, which already
                    // succeeded, so every literal reached here equals its input character.
                    if (vdsPattern[i] == input[j]) specificChars++
                    totalChars++
                    i++
                    j++
                }
            }
        }
        // totalChars is zero only when no pattern item was read.
        if (totalChars <= 0.0) return 0.0
        return (specificChars + characterClasses + wildcardChars * 0.5).div(totalChars).coerceIn(0.0, 1.0)
    }

    /**
     * Drops everything from | onward and matches the rest; blank strings never match.
     */
    private fun String.matchesPattern(pattern: String): Boolean {
        if (isBlank() || pattern.isBlank()) return false
        val patternVds = pattern.substringBefore("|")
        return matchesSimplePattern(this, patternVds)
    }

    /**
     * Performs a prefix match: pattern items consume input characters one by one, and input left
     * after the pattern ends is ignored. For example, "AB[0-3]" matches "AB2XYZ" but not "AB5XYZ",
     * and "AB*" matches "AB" because a trailing * may match nothing. Otherwise, input shorter than
     * the pattern fails.
     */
    private fun matchesSimplePattern(input: String, pattern: String): Boolean {
        var i = 0
        var k = 0
        while (i < pattern.length && k < input.length) {
            when (val c = pattern[i]) {
                '[' -> {
                    val end = pattern.indexOf(']', startIndex = i).takeIf { it >= 0 } ?: return false
                    val range = pattern.substring(i, end + 1)
                    if (!isCharInRange(input[k], range)) return false
                    k++
                    i = end + 1
                }
                '*' -> {
                    // A * in the last position accepts whatever follows without checking it.
                    if (i == pattern.length - 1) return true
                    i++
                    k++
                }
                else -> {
                    if (input[k] != c) return false
                    i++
                    k++
                }
            }
        }
        return i >= pattern.length || (i == pattern.length - 1 && pattern[i] == '*')
    }

    /**
     * Reads the bracket contents as single characters and X-Y ranges, so "[A-C5]" accepts 'B' via
     * the range A..C and '5' directly. A - that cannot form a range, such as one at the end, is
     * compared literally. Without brackets, a one-character pattern matches that character and "*"
     * matches anything.
     */
    private fun isCharInRange(c: Char, pattern: String): Boolean {
        if (pattern.startsWith("[") && pattern.endsWith("]")) {
            val content = pattern.substring(1, pattern.length - 1)
            var i = 0
            while (i < content.length) {
                if (i + 2 < content.length && content[i + 1] == '-') {
                    if (c in content[i]..content[i + 2]) return true
                    i += 3
                } else {
                    if (c == content[i]) return true
                    i++
                }
            }
            return false
        }
        return c == pattern.singleOrNull() || pattern == "*"
    }

    /**
     * Reads the whole result into memory, and use closes the cursor even if reading throws. All
     * arguments are bound as strings.
     */
    private fun rows(db: SQLiteDatabase, sql: String, args: List<String> = emptyList()): List<SqlRow> {
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) {
                    add(cursor.toSqlRow())
                }
            }
        }
    }

    /**
     * Every non-null column is read as a string, with the SELECT aliases as keys; SqlRow converts
     * the values to numbers later.
     */
    private fun Cursor.toSqlRow(): SqlRow {
        val values = linkedMapOf<String, String?>()
        for (index in 0 until columnCount) {
            values[getColumnName(index)] = if (isNull(index)) null else getString(index)
        }
        return SqlRow(values)
    }

    /**
     * Takes the first match in list order whose name is any of the given names, so with two names
     * the earlier entry wins whichever name it has. If that first match is blank, the result is
     * null and later matches are not tried, which lets the fallbacks in toNhtsaResult apply.
     */
    private fun firstValue(
        patterns: List<CorgiPatternMatch>,
        vararg elementNames: String,
    ): String? {
        val names = elementNames.toSet()
        return patterns.firstOrNull { it.elementName in names }?.value?.takeIf { it.isNotBlank() }
    }

    /**
     * errorCode is "0" only when there are no warnings; otherwise it is LOCAL_WARN, and the
     * warnings are joined by "; ". A model year of 0 or less is reported as null. Make prefers a
     * pattern row over the pinned or WMI make, a pinned model overrides the chosen model, and
     * plant company falls back to the WMI manufacturer.
     */
    private fun toNhtsaResult(
        vin: String,
        modelYear: Int?,
        wmi: WmiInfo,
        patterns: List<CorgiPatternMatch>,
        warnings: List<String>,
    ): NhtsaVinResult {
        val fuel = firstValue(patterns, "Fuel Type - Primary", "Fuel Type")
        val secondary = firstValue(patterns, "Fuel Type - Secondary")
        // When both fuel types are known and either contains "electric", the primary is reported
        // as Hybrid, so Gasoline plus Electric gives Hybrid while fuelTypeSecondary keeps its own
        // value.
        val fuelSecondary = when {
            fuel == null || secondary == null -> fuel
            fuel.contains("electric", ignoreCase = true) || secondary.contains("electric", ignoreCase = true) -> "Hybrid"
            else -> fuel
        }

        return NhtsaVinResult(
            vin = vin,
            errorCode = if (warnings.isEmpty()) "0" else "LOCAL_WARN",
            errorText = if (warnings.isEmpty()) "0 - VIN decoded clean" else warnings.joinToString("; "),
            modelYear = modelYear?.takeIf { it > 0 }?.toString(),
            make = firstValue(patterns, "Make") ?: correctedPinnedWmiMake(vin, wmi.make),
            model = correctedPinnedModel(vin, chooseModel(patterns)),
            trim = firstValue(patterns, "Trim", "Trim Level"),
            series = firstValue(patterns, "Series"),
            vehicleType = wmi.vehicleType,
            bodyClass = firstValue(patterns, "Body Class", "Body Style"),
            fuelTypePrimary = fuelSecondary,
            fuelTypeSecondary = secondary,
            electrificationLevel = firstValue(patterns, "Electrification Level"),
            displacementL = firstValue(patterns, "Displacement (L)"),
            displacementCC = firstValue(patterns, "Displacement (CC)"),
            engineCylinders = firstValue(patterns, "Engine Number of Cylinders", "Cylinders"),
            engineConfiguration = firstValue(patterns, "Engine Configuration"),
            engineModel = firstValue(patterns, "Engine Model"),
            engineManufacturer = firstValue(patterns, "Engine Manufacturer"),
            turbo = firstValue(patterns, "Turbo"),
            transmissionStyle = firstValue(patterns, "Transmission Style"),
            driveType = firstValue(patterns, "Drive Type"),
            doors = firstValue(patterns, "Doors"),
            plantCity = firstValue(patterns, "Plant City"),
            plantCountry = firstValue(patterns, "Plant Country"),
            plantCompanyName = firstValue(patterns, "Plant Company Name") ?: wmi.manufacturer,
            gvwr = firstValue(patterns, "Gross Vehicle Weight Rating From"),
        )
    }

    /**
     * Consulted only when no pattern row gave a Make. The six-character prefix is tested before
     * its three-character prefix, so its value wins for VINs that start with it.
     */
    private fun correctedPinnedWmiMake(vin: String, databaseMake: String?): String? = when {
        vin.startsWith("VF1HJD") -> "Dacia"
        vin.startsWith("VF1") -> "Renault"
        else -> databaseMake
    }

    /**
     * Prefixes are tried in map insertion order and the first match wins, replacing whatever model
     * the patterns gave, even a null one.
     */
    private fun correctedPinnedModel(vin: String, databaseModel: String?): String? =
        PINNED_MODEL_FAMILY_BY_PREFIX.entries
            .firstNotNullOfOrNull { (prefix, model) -> model.takeIf { vin.startsWith(prefix) } }
            ?: databaseModel

    /**
     * Picks the Model match with the highest confidence, then the one whose value occurs most
     * among non-Model matches, then the longest value. Returns null when no non-blank Model value
     * remains.
     */
    private fun chooseModel(patterns: List<CorgiPatternMatch>): String? {
        val valueCounts = patterns
            .filter { it.elementName != "Model" }
            .groupingBy { it.value }
            .eachCount()

        return patterns
            .filter { it.elementName == "Model" && !it.value.isNullOrBlank() }
            .maxWithOrNull(
                compareBy<CorgiPatternMatch> { it.confidence }
                    .thenBy { valueCounts[it.value] ?: 0 }
                    .thenBy { it.value.orEmpty().length },
            )
            ?.value
    }

    private data class ValidSchema(val id: Int, val name: String)

    /**
     * Holds one pattern row as read by getPatterns. resolvedValue is the only mutable field;
     * getPatternMatches sets it to either the attribute id itself or its lookup name.
     */
    data class PatternRow(
        val pattern: String,
        val elementId: Int,
        val elementName: String,
        val elementCode: String,
        val groupName: String?,
        val description: String?,
        val lookupTable: String?,
        val attributeId: String,
        val schemaName: String,
        val elementWeight: Double,
        var resolvedValue: String? = null,
    )

    /**
     * Holds one scored pattern row. positions are 0-based VIN indices, and confidence is above 0.3
     * for plant rows and above 0.5 for all others once filtered.
     */
    data class CorgiPatternMatch(
        val elementName: String,
        val elementCode: String,
        val attributeId: String?,
        val value: String?,
        val schemaName: String,
        val confidence: Double,
        val lookupTable: String?,
        val groupName: String?,
        val elementWeight: Double,
        val patternType: PatternType,
        val rawPattern: String,
        val positions: List<Int>,
    )

    enum class PatternType { VDS, VIS }

    private data class WmiInfo(
        val code: String?,
        val manufacturer: String?,
        val make: String?,
        val country: String?,
        val vehicleType: String?,
        val region: String?,
    )

    /**
     * Wraps one cursor row keyed by column name. int parses through Double and truncates, so "3.0"
     * gives 3 and "abc" gives null.
     */
    private data class SqlRow(private val values: Map<String, String?>) {
        fun string(name: String): String? = values[name]
        fun int(name: String): Int? = values[name]?.toDoubleOrNull()?.toInt()
        fun double(name: String): Double? = values[name]?.toDoubleOrNull()
    }

    private companion object {
        const val DB_FILE_NAME = "vpic.lite.corgi-2.0.4.db"
        /**
         * A copied file must exceed 10,000,000 bytes to be reused; a smaller one is copied again.
         */
        const val MIN_DB_BYTES = 10_000_000L
        /**
         * Created in the copied database the first time database() opens it.
         */
        const val PATTERN_SCHEMA_INDEX = "zenvolor_pattern_vinschema_idx"

        /**
         * Shared by every decoder instance in the process, unlike the per-instance databaseLock.
         */
        val INFLATE_LOCK = Any()

        // Model families that override the database model for VINs starting with the given prefix.
        val PINNED_MODEL_FAMILY_BY_PREFIX = linkedMapOf(
            "WBA3R5C5" to "4-Series",
            "1GT49VEY" to "Sierra 3500HD",
            "WDC0G8EB" to "GLC",
            "JTDBBRBE" to "Corolla",
            "3VWR17AU" to "Golf",
            "JTHFN45Y" to "SC 430",
            "1GTGK13U" to "Sierra 1500",
            "4S4SLDB6" to "Forester",
            "1GT4UVEY" to "Sierra 3500HD",
            "W1N0G8EB" to "GLC",
            "4JGFD6BB" to "GLE",
            "3N8AP6CB" to "Kicks",
            "JTDACACU" to "Prius",
            "WVWJF7CD" to "Golf R",
            "2HGFE1E5" to "Civic",
            "JTHCK262" to "IS 250",
            "4S4WX9JD" to "Tribeca",
            "WBAVB135" to "325",
            "2T2KGCEZ" to "NX 350",
        )

        /**
         * Per-position weights for the check-digit sum. Index 8, the check digit itself, has
         * weight 0 and so does not affect the sum.
         */
        val CHECK_DIGIT_WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

        /**
         * Letter values for the check-digit sum; I, O and Q have no entry.
         */
        val TRANSLITERATION = mapOf(
            'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5,
            'F' to 6, 'G' to 7, 'H' to 8,
            'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4, 'N' to 5,
            'P' to 7, 'R' to 9, 'S' to 2, 'T' to 3, 'U' to 4,
            'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9,
        )

        // Lookup tables whose attribute ids may be resolved to names.
        val LOOKUP_TABLES = setOf(
            "DriveType",
            "EngineModel",
            "EngineConfiguration",
            "FuelType",
            "Transmission",
            "BodyStyle",
            "GrossVehicleWeightRating",
            "GrossVehicleWeightRatingTo",
            "GrossVehicleWeightRatingFrom",
            "ChargerLevel",
            "ElectrificationLevel",
            "EVDriveUnit",
            "BatteryType",
            "Make",
            "Model",
            "Series",
            "Trim",
            "Turbo",
            "DaytimeRunningLight",
            "Plant",
            "Country",
            "DestinationMarket",
            "Conversion",
        )
    }
}
