/*
 * Decodes a PID catalog from JSON, given as a bundled asset or a string, and keeps the result as
 * one immutable snapshot in a volatile field. Parsing fills every field the JSON leaves out, then
 * rejects the whole load if a row breaks a rule. Writers (init, loadFromJson, reset) lock on the
 * object, while readers do not lock and just read the current snapshot. Every getter throws until
 * a catalog is loaded, except activeAssignableCommandsOrEmpty, which returns an empty set instead.
 */
package zenvolor.obd

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * When a row gives no pollTier and is not slowPoll, these PID numbers get FAST by default.
 */
private val CriticalFastPidIds = setOf(0x0C, 0x0D)

/**
 * Loads the OBD-II PID catalog from `assets/pid_catalog.json`.
 *
 * Lifecycle:
 *   val loader = PidCatalogLoader
 *   loader.init(context)            // call once at app startup
 *   val pids   = loader.getAll()
 *   val version = loader.getVersion()
 *
 * [loadFromJson] supplies catalog JSON directly, without touching Android
 * assets.
 */
object PidCatalogLoader {

    // The whole catalog is replaced by a single write, so a reader outside the lock sees either
    // the old snapshot or the new one, never a mix.
    @Volatile
    private var catalog: LoadedCatalog? = null

    // JSON keys with no matching property are skipped instead of failing the decode.
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Parse `pid_catalog.json` from the bundled assets. Idempotent — the
     * second call no-ops if the catalog was already loaded.
     */
    fun init(context: Context) {
        // This fast check skips the lock once a catalog exists; the second check under the lock
        // means two first calls at the same time read the asset only once.
        if (catalog != null) return
        synchronized(this) {
            if (catalog != null) return
            // If the asset cannot be opened or read, the exception leaves init and catalog stays
            // null, so a later call tries again.
            val jsonText = context.assets
                .open("pid_catalog.json")
                .reader(Charsets.UTF_8)
                .use { it.readText() }
            // A parse failure throws before the assignment, so nothing is stored.
            catalog = parse(jsonText)
        }
    }

    /** Every PID in the parsed catalog. */
    fun getAll(): List<CatalogPid> = loaded().pids

    // Like every getter built on loaded(), this throws IllegalStateException before init or
    // loadFromJson.
    fun getVersion(): Int = loaded().version

    fun getContractVersion(): String = loaded().contractVersion

    fun getAuthorityArtifactSha256(): String = loaded().authorityArtifactSha256

    /** Catalog rows that are active and assignable. */
    fun getAssignable(): List<CatalogPid> = getAll().filter { it.isActiveAssignable() }

    /** Assignable rows keyed by command. */
    fun getAssignableByCommand(): Map<String, CatalogPid> = getAssignable().associateBy { it.command }

    /** Commands of active assignable rows. Empty when no catalog is loaded. */
    fun activeAssignableCommandsOrEmpty(): Set<String> =
        catalog?.pids
            ?.asSequence()
            ?.filter { it.isActiveAssignable() }
            ?.map { it.command }
            ?.toSet()
            .orEmpty()

    /** All rows keyed by command; rows sharing a command keep only the last one. */
    fun getByCommand(): Map<String, CatalogPid> = getAll().associateBy { it.command }

    // parse rejects rows that share a pidCommand, so each key here maps to exactly one row.
    fun getByPidCommand(): Map<PidCommand, CatalogPid> = getAll().associateBy { it.pidCommand }

    // A row needs both forcePoll and a passing isVerifiedForProduction check; the result holds
    // numeric PID ids, not command strings.
    fun getForcePollPidIds(): Set<Int> =
        getAll()
            .filter { it.forcePoll && it.isVerifiedForProduction() }
            .map { it.pid }
            .toSet()

    /**
     * Parse an arbitrary catalog JSON string. Replaces any previously loaded
     * catalog.
     */
    fun loadFromJson(json: String) {
        // Unlike init, this replaces an existing catalog. Because parse finishes before the
        // assignment, invalid JSON throws and leaves the previous catalog in place.
        synchronized(this) {
            catalog = parse(json)
        }
    }

    /**
     * Drop any loaded catalog. Subsequent calls to [getAll] /
     * [getByCommand] / etc. throw [IllegalStateException] until [init] or
     * [loadFromJson] runs again.
     */
    fun reset() {
        // Readers that already hold the old snapshot keep using it; only later calls to loaded()
        // throw.
        synchronized(this) {
            catalog = null
        }
    }

    private fun loaded(): LoadedCatalog =
        catalog ?: throw IllegalStateException(
            "PidCatalogLoader.init(context) must be called before use"
        )

    // Builds a full snapshot or throws; it never returns a partly valid catalog.
    private fun parse(jsonText: String): LoadedCatalog {
        // Missing required keys (version, pids, and each row's pid, name, unit, dataLength,
        // formula) make this decode throw.
        val raw = json.decodeFromString(PidCatalogJson.serializer(), jsonText)
        // The pid string is read as hexadecimal, for example "0C" becomes 12; a string that is not
        // hex throws NumberFormatException.
        val pids = raw.pids.map { entry ->
            val pidId = entry.pid.toInt(16)
            // An explicit pollTier is upper-cased and looked up with valueOf, so an unknown name
            // throws. Without one, the order is slowPoll, then the FAST set, then non-assignable
            // rows get EVENT, and everything else gets MEDIUM. For example, pid "0C" with no
            // pollTier and slowPoll false resolves to FAST.
            val pollTier = entry.pollTier
                ?.let { PollTier.valueOf(it.uppercase()) }
                ?: when {
                    entry.slowPoll -> PollTier.SLOW
                    pidId in CriticalFastPidIds -> PollTier.FAST
                    !entry.assignable -> PollTier.EVENT
                    else -> PollTier.MEDIUM
                }
            // The defaults give EVENT only to non-assignable rows, so this check can fail only
            // when an assignable row names the event tier explicitly.
            require(!entry.assignable || pollTier != PollTier.EVENT) {
                "Assignable PID ${entry.pid} cannot use EVENT tier"
            }
            // Null fields are derived here. acceptedMaxPayloadLength takes dataLength, and
            // rawWidthBits takes dataLength times 8. sentinelHex becomes one all-FF string of
            // dataLength bytes when invalidWhenAllFf is set, displayUnits becomes the single unit,
            // the normalized bounds become NaN, and visibility becomes SELECTABLE for assignable
            // rows, otherwise HIDDEN. The support bitmap groups PIDs by 32: pid 12 gives range
            // "0100" and bit index 11, and pid 33 gives "0120" and index 0.
            CatalogPid(
                pid = pidId,
                name = entry.name,
                unit = entry.unit,
                dataLength = entry.dataLength,
                formula = entry.formula,
                acceptedMaxPayloadLength = entry.acceptedMaxPayloadLength ?: entry.dataLength,
                decimals = entry.decimals,
                assignable = entry.assignable,
                forcePoll = entry.forcePoll,
                slowPoll = entry.slowPoll,
                pollTier = pollTier,
                invalidWhenAllFf = entry.invalidWhenAllFf,
                serviceIdentifier = entry.serviceIdentifier,
                sourceEcuPolicy = entry.sourceEcuPolicy,
                supportBitmapRange = entry.supportBitmapRange
                    ?: "01%02X".format(((pidId - 1) / 32) * 32),
                supportBitIndex = entry.supportBitIndex ?: ((pidId - 1) % 32),
                rawWidthBits = entry.rawWidthBits ?: (entry.dataLength * 8),
                signedness = entry.signedness,
                sentinelHex = entry.sentinelHex
                    ?: if (entry.invalidWhenAllFf) listOf("FF".repeat(entry.dataLength)) else emptyList(),
                overflowBehavior = entry.overflowBehavior,
                displayUnits = entry.displayUnits ?: listOf(entry.unit),
                normalizedMinimum = entry.normalizedMinimum ?: Double.NaN,
                normalizedMaximum = entry.normalizedMaximum ?: Double.NaN,
                aggregation = entry.aggregation,
                defaultVisibility = entry.defaultVisibility
                    ?: if (entry.assignable) "SELECTABLE" else "HIDDEN",
                cadenceMs = entry.cadenceMs ?: when (pollTier) {
                    // Used only when cadenceMs is absent, and keyed on the resolved tier, so an
                    // explicit pollTier also sets the default cadence.
                    PollTier.FAST -> 250L
                    PollTier.MEDIUM -> 750L
                    PollTier.SLOW -> 2_000L
                    PollTier.EVENT -> 10_000L
                },
                freshPresentation = entry.freshPresentation,
                retainedPresentation = entry.retainedPresentation,
                stalePresentation = entry.stalePresentation,
                exportBehavior = entry.exportBehavior,
                genericOwner = entry.genericOwner,
                oemOwner = entry.oemOwner,
                fallback = entry.fallback,
                sourceIdentity = entry.sourceIdentity,
                sourceKind = entry.sourceKind,
                rightsBasis = entry.rightsBasis,
                redistributionStatus = entry.redistributionStatus,
                reviewedAt = entry.reviewedAt,
                reviewNote = entry.reviewNote,
                reviewRecordId = entry.reviewRecordId,
                verificationStatus = entry.verificationStatus,
                productionBehavior = entry.productionBehavior,
            )
        }

        // Catalog sanity check: each PID command may appear only once.
        val duplicates = pids.groupBy { it.pidCommand }.filterValues { it.size > 1 }.keys
        // Rows are grouped by pidCommand, so two rows both giving pid "0C" fail the entire load
        // rather than one row silently replacing the other.
        require(duplicates.isEmpty()) { "PID catalog contains duplicate commands" }

        // The top-level fields come from the decoded JSON; a missing contractVersion or hash keeps
        // the "UNSPECIFIED" or "UNVERIFIED" default.
        return LoadedCatalog(
            version = raw.version,
            contractVersion = raw.contractVersion,
            authorityArtifactSha256 = raw.authorityArtifactSha256,
            pids = pids,
        )
    }

    // Putting the version fields and rows in one object lets a single volatile write publish all
    // of them together.
    private data class LoadedCatalog(
        val version: Int,
        val contractVersion: String,
        val authorityArtifactSha256: String,
        val pids: List<CatalogPid>,
    )

    // ── internal: decoded JSON shape ───────────────────────────────
    @Serializable
    private data class PidCatalogJson(
        val version: Int,
        val contractVersion: String = "UNSPECIFIED",
        val authorityArtifactSha256: String = "UNVERIFIED",
        val pids: List<PidEntry>,
    )

    // Only pid, name, unit, dataLength and formula are required. Every other key falls back to the
    // default declared here, for example assignable true and service "01".
    @Serializable
    private data class PidEntry(
        val pid: String,
        val name: String,
        val unit: String,
        val dataLength: Int,
        val acceptedMaxPayloadLength: Int? = null,
        val formula: String,
        val decimals: Int = 0,
        val assignable: Boolean = true,
        val forcePoll: Boolean = false,
        val slowPoll: Boolean = false,
        val pollTier: String? = null,
        val invalidWhenAllFf: Boolean = false,
        val serviceIdentifier: String = "01",
        val sourceEcuPolicy: String = "PER_ECU_PREFERRED_7E8_THEN_LOWEST",
        val supportBitmapRange: String? = null,
        val supportBitIndex: Int? = null,
        val rawWidthBits: Int? = null,
        val signedness: String = "UNSIGNED",
        val sentinelHex: List<String>? = null,
        val overflowBehavior: String = "REJECT_OUT_OF_BYTE_RANGE",
        val displayUnits: List<String>? = null,
        val normalizedMinimum: Double? = null,
        val normalizedMaximum: Double? = null,
        val aggregation: String = "SINGLE_DETERMINISTIC_SOURCE",
        val defaultVisibility: String? = null,
        val cadenceMs: Long? = null,
        val freshPresentation: String = "FRESH_ONLY_COUNTS_ACTIVE",
        val retainedPresentation: String = "LAST_KNOWN_WITH_AGE",
        val stalePresentation: String = "STALE_NOT_LIVE",
        val exportBehavior: String = "EXPORT_ONLY_PHYSICAL_POSITIVE_AS_FRESH",
        val genericOwner: String = "SAE_GENERIC",
        val oemOwner: String = "NOT_YET_MAPPED",
        val fallback: String = "NOT_YET_MAPPED",
        val sourceIdentity: String = "UNVERIFIED",
        val sourceKind: String = "UNVERIFIED",
        val rightsBasis: String = "UNVERIFIED",
        val redistributionStatus: String = "NOT_ASSERTED",
        val reviewedAt: String = "UNVERIFIED",
        val reviewNote: String = "UNVERIFIED",
        val reviewRecordId: String = "UNVERIFIED",
        val verificationStatus: String = "VERIFIED_TEST_DEFAULT",
        val productionBehavior: String = "ACTIVE",
    )
}
