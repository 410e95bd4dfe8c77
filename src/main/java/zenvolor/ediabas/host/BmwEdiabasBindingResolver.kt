/*
 * Turns a BMW EDIABAS bindings properties file, found in the data store's manifest root, into a
 * catalog of approved read-only jobs, one live-data field binding and DTC bindings for each
 * module. Every public method goes through load(), which runs behind a lock and keeps the parsed
 * catalog, or a failed parse as null, until the manifest's host-authority fingerprint changes. A
 * catalog is only built when BMW data health is READY, the content fingerprint matches the
 * manifest, the header properties pass and at least one job parses. Any bad key rejects that job,
 * field set or module, and callers then get null or their base policy back.
 */
package zenvolor.ediabas.host

import com.welrivex.dashobd.layers.CommandOperationAvailability
import com.welrivex.dashobd.layers.CommandVehicleCoverage
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.ProductionCommandPolicyRegistry
import com.welrivex.dashobd.layers.RegisteredEdiabasCommandBinding
import com.welrivex.dashobd.layers.SmokePolicy
import zenvolor.ediabas.data.EdiabasDataHealth
import zenvolor.ediabas.data.EdiabasDataManifest
import zenvolor.ediabas.data.EdiabasDataStore
import java.io.File
import java.io.FileInputStream
import java.util.Properties

internal class BmwEdiabasBindingResolver(
    private val dataStore: EdiabasDataStore,
) {
    private val bindingFileName = "zenvolor-ediabas-bindings.properties"
    /**
     * Key of the manifest that cachedCatalog was built for; it is only compared once
     * cacheInitialized is true.
     */
    private var cachedManifestKey: String? = null
    private var cachedCatalog: Catalog? = null
    /**
     * Tells "never loaded" apart from "loaded and got null", so a rejected file is not parsed
     * again for the same key.
     */
    private var cacheInitialized = false

    fun approvedReadOnlyJob(context: LayerExecutionContext): EdiabasApprovedReadOnlyJob? {
        val catalog = load() ?: return null
        // These are the operation ids of the context's work items, matched against each job's
        // contextOperationIds.
        val requested = context.workItems.mapTo(LinkedHashSet()) { it.operationId.value }
        // Jobs keep the order of BmwEdiabasBindingOperations.all, so the first job that shares any
        // id with the request wins. A live job with no contextOperationIds never matches here.
        return catalog.jobs.values.firstOrNull { mapping ->
            mapping.contextOperationIds.any(requested::contains)
        }?.job
    }

    fun approvedLiveBinding(requestedCommands: Set<String>): EdiabasApprovedLiveBinding? {
        val catalog = load() ?: return null
        val binding = catalog.jobs[BmwEdiabasBindingOperations.LIVE_DATA]?.liveBinding ?: return null
        // The whole binding is returned once a single requested command is one of its mapped
        // commands. For example, with fields mapped to {ABCD, 1234}, a request for {1234, FFFF}
        // returns the binding with both fields.
        return binding.takeIf { requestedCommands.any(binding.commandByResultField.values::contains) }
    }

    fun approvedDtcBinding(moduleId: String): EdiabasApprovedDtcBinding? {
        // Rejecting ids that don't fit the pattern keeps lookups in line with the ids that
        // parseDtc accepts.
        if (!MODULE_ID_PATTERN.matches(moduleId)) return null
        return load()?.dtcByModule?.get(moduleId)?.binding
    }

    fun commandPolicy(base: SmokePolicy): SmokePolicy {
        val catalog = load() ?: return base
        // DTC_READ is added once for each DTC module, and distinct() collapses the duplicates. It
        // can also collide with a top-level "dtc" job.
        val operationIds = (
            catalog.jobs.values.map { it.operationId } +
                catalog.dtcByModule.values.map { BmwEdiabasBindingOperations.DTC_READ }
            )
            .distinct()
        // Ids that the production registry doesn't know are dropped. Known ones are marked
        // available, with only source-verified vehicle coverage.
        val operations = operationIds.mapNotNull { id ->
            ProductionCommandPolicyRegistry.registry.operation(DiagnosticProviderOperationId(id))?.copy(
                availability = CommandOperationAvailability.AVAILABLE,
                automatedRealVehicleCoverage = CommandVehicleCoverage.VERIFIED_SOURCE_ONLY,
            )
        }
        // One binding is added per job and one per DTC module, so several bindings can share the
        // DTC_READ operation id.
        val bindings = catalog.jobs.values.map { mapping ->
            RegisteredEdiabasCommandBinding(
                operationId = DiagnosticProviderOperationId(mapping.operationId),
                sgbd = mapping.job.sgbd,
                job = mapping.job.job,
                arguments = mapping.job.arguments,
            )
        } + catalog.dtcByModule.values.map { mapping ->
            RegisteredEdiabasCommandBinding(
                operationId = DiagnosticProviderOperationId(BmwEdiabasBindingOperations.DTC_READ),
                sgbd = mapping.binding.job.sgbd,
                job = mapping.binding.job.job,
                arguments = mapping.binding.job.arguments,
            )
        }
        return base.copy(registry = base.registry.withAdditional(operations, bindings))
    }

    // The parsed catalog is cached per manifest host-authority fingerprint.
    private fun load(): Catalog? = synchronized(this) {
        // With no manifest the method returns null and leaves the cache as it is.
        val manifest = dataStore.manifest() ?: return null
        val key = manifest.hostAuthorityFingerprint
        // A cached null also counts as a hit. Health and content fingerprint are only checked
        // again after the host-authority fingerprint changes.
        if (cacheInitialized && cachedManifestKey == key) return cachedCatalog
        cachedCatalog = loadUncached(manifest)
        cachedManifestKey = key
        cacheInitialized = true
        return cachedCatalog
    }

    private fun loadUncached(manifest: EdiabasDataManifest): Catalog? {
        // Every check before the file is read returns null rather than throwing, so a missing or
        // stale data set just yields no catalog.
        if (dataStore.health().bmw.status != EdiabasDataHealth.READY) return null
        if (dataStore.currentContentFingerprint() != manifest.contentFingerprint) return null
        val file = File(manifest.root, bindingFileName)
        if (!file.isFile) return null
        // Read or format errors while loading the properties become null.
        val properties = runCatching {
            Properties().also { FileInputStream(file).use(it::load) }
        }.getOrNull() ?: return null

        // schemaVersion and approval must match exactly with no trimming, while platform and
        // identity are trimmed and compared ignoring case.
        if (properties.getProperty("schemaVersion") != "1") return null
        if (properties.getProperty("platform")?.trim()?.equals("E70", ignoreCase = true) != true) {
            return null
        }
        if (properties.getProperty("identity")?.trim()?.equals("BMW", ignoreCase = true) != true) {
            return null
        }
        if (properties.getProperty("approval") != READ_ONLY_APPROVAL) return null
        // isBlank() != false rejects both a missing property (null) and a blank one.
        if (properties.getProperty("sourceIdentity")?.isBlank() != false) return null
        if (properties.getProperty("sourceVersion")?.isBlank() != false) return null

        val jobMappings = BmwEdiabasBindingOperations.all
            .mapNotNull { operationId -> parseJob(properties, operationId)?.let { operationId to it } }
            .toMap()
        // The file is only accepted if at least one of the known operations parsed.
        if (jobMappings.isEmpty()) return null

        // The module id is taken from keys shaped like dtc.<module>.<field>, so "dtc.DME.sgbd"
        // gives "DME". Top-level job keys such as "dtc.sgbd" have no second dot and don't match.
        val dtcModuleIds = properties.stringPropertyNames()
            .mapNotNull { key -> DTC_KEY.matchEntire(key)?.groupValues?.get(1) }
            .distinct()
        val dtcMappings = dtcModuleIds.mapNotNull { moduleId ->
            parseDtc(properties, moduleId)?.let { moduleId to it }
        }.toMap()
        return Catalog(jobs = jobMappings, dtcByModule = dtcMappings)
    }

    private fun parseJob(properties: Properties, operationId: String): JobMapping? {
        // Each known operation id is read from its own key prefix. Any other id is not supported.
        val key = when (operationId) {
            BmwEdiabasBindingOperations.LIVE_DATA -> "live"
            BmwEdiabasBindingOperations.DTC_READ -> "dtc"
            BmwEdiabasBindingOperations.MODULE_DISCOVERY -> "discovery"
            else -> return null
        }
        val sgbd = properties.getProperty("$key.sgbd")?.trim()?.takeIf(::validToken) ?: return null
        val group = properties.getProperty("$key.group")?.trim()?.takeIf(::validToken) ?: return null
        val jobName = properties.getProperty("$key.job")?.trim()?.takeIf(::validToken) ?: return null
        // The file has to state the same operation id again under the prefix, as a cross-check.
        if (properties.getProperty("$key.operationId") != operationId) return null
        if (properties.getProperty("$key.readOnlyEvidence")?.isBlank() != false) return null
        val contextOperationIds = properties.getProperty("$key.contextOperationIds")
            ?.split(',')
            ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
            ?.toSet()
            .orEmpty()
        // Only the live job may leave contextOperationIds empty. Every other job needs at least
        // one id, or it could never be selected by approvedReadOnlyJob.
        if (key != "live" && contextOperationIds.isEmpty()) return null
        val arguments = properties.getProperty("$key.arguments")
            ?.split(',')
            ?.mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .orEmpty()
        // Any exception from the job constructor rejects this job instead of failing the whole
        // load.
        val job = runCatching {
            EdiabasApprovedReadOnlyJob(sgbd = sgbd, job = jobName, arguments = arguments)
        }.getOrNull() ?: return null
        val liveBinding = if (key == "live") parseLiveBinding(properties, job) else null
        // A live job without a valid field binding is dropped completely.
        if (key == "live" && liveBinding == null) return null
        return JobMapping(operationId, group, job, contextOperationIds, liveBinding)
    }

    private fun parseLiveBinding(
        properties: Properties,
        job: EdiabasApprovedReadOnlyJob,
    ): EdiabasApprovedLiveBinding? {
        val commandByField = linkedMapOf<String, String>()
        val fields = linkedMapOf<String, EdiabasApprovedResultField>()
        var index = 0
        // Fields are read from index 0 upward and stop at the first missing name. If fields 0, 1
        // and 3 are present, field 3 is never read.
        while (true) {
            val prefix = "live.field.$index"
            val name = properties.getProperty("$prefix.name")?.trim() ?: break
            // Once a name is present, a missing or bad attribute rejects the whole live binding,
            // not just that field.
            val command = properties.getProperty("$prefix.command")?.trim() ?: return null
            if (!FIELD_PATTERN.matches(name) || !COMMAND_PATTERN.matches(command)) return null
            val resultType = runCatching {
                // rawType must be an exact enum constant name. It is not trimmed, and a missing
                // value fails as an empty name.
                RawEdiabasResultType.valueOf(properties.getProperty("$prefix.rawType").orEmpty())
            }.getOrNull() ?: return null
            val rawUnit = properties.getProperty("$prefix.rawUnit")?.trim()?.takeIf(String::isNotBlank) ?: return null
            val normalizedUnit = properties.getProperty("$prefix.normalizedUnit")?.trim()
                ?.takeIf(String::isNotBlank) ?: return null
            val scale = properties.getProperty("$prefix.scale")?.toDoubleOrNull() ?: return null
            val offset = properties.getProperty("$prefix.offset")?.toDoubleOrNull() ?: return null
            // Each name and each command may appear only once, so the map from field to command
            // stays one-to-one.
            if (commandByField.containsKey(name) || commandByField.values.contains(command)) return null
            commandByField[name] = command
            fields[name] = runCatching {
                EdiabasApprovedResultField(
                    rawType = resultType,
                    rawUnit = rawUnit,
                    normalizedUnit = normalizedUnit,
                    scale = scale,
                    offset = offset,
                )
            }.getOrNull() ?: return null
            index += 1
        }
        // A live binding needs at least one field, so index 0 must exist.
        if (commandByField.isEmpty()) return null
        return runCatching {
            EdiabasApprovedLiveBinding(job, commandByField, fields)
        }.getOrNull()
    }

    private fun parseDtc(properties: Properties, moduleId: String): DtcMapping? {
        // Also guards module ids that come from callers other than the DTC_KEY scan.
        if (!MODULE_ID_PATTERN.matches(moduleId)) return null
        val prefix = "dtc.$moduleId"
        val sgbd = properties.getProperty("$prefix.sgbd")?.trim()?.takeIf(::validToken) ?: return null
        val group = properties.getProperty("$prefix.group")?.trim()?.takeIf(::validToken) ?: return null
        val jobName = properties.getProperty("$prefix.job")?.trim()?.takeIf(::validToken) ?: return null
        if (properties.getProperty("$prefix.operationId") != BmwEdiabasBindingOperations.DTC_READ) return null
        if (properties.getProperty("$prefix.readOnlyEvidence")?.isBlank() != false) return null
        // Only the code field is required and trimmed. The status and description field names are
        // passed on as they are and may be null.
        val code = properties.getProperty("$prefix.codeResultField")?.trim()?.takeIf(String::isNotBlank)
            ?: return null
        val status = properties.getProperty("$prefix.statusResultField")
        val description = properties.getProperty("$prefix.descriptionResultField")
        // Unlike the top-level jobs, DTC jobs take no arguments from the file.
        val job = runCatching { EdiabasApprovedReadOnlyJob(sgbd, jobName) }.getOrNull() ?: return null
        return DtcMapping(group, EdiabasApprovedDtcBinding(job, code, status, description))
    }

    /**
     * Shared check for sgbd, group and job names: 1 to 128 letters, digits, underscore, dot or
     * hyphen.
     */
    private fun validToken(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_.-]{1,128}"))

    /**
     * group is checked when parsing but not used by the public methods. liveBinding is only set
     * for the live job.
     */
    private data class JobMapping(
        val operationId: String,
        val group: String,
        val job: EdiabasApprovedReadOnlyJob,
        val contextOperationIds: Set<String>,
        val liveBinding: EdiabasApprovedLiveBinding?,
    )

    private data class DtcMapping(
        val group: String,
        val binding: EdiabasApprovedDtcBinding,
    )

    private data class Catalog(
        val jobs: Map<String, JobMapping>,
        val dtcByModule: Map<String, DtcMapping>,
    )

    private companion object {
        const val READ_ONLY_APPROVAL = "BMW_READ_ONLY_V1"
        // Live commands must be exactly four hex digits, which is the form approvedLiveBinding
        // compares against.
        val COMMAND_PATTERN = Regex("[0-9A-Fa-f]{4}")
        val FIELD_PATTERN = Regex("[A-Za-z][A-Za-z0-9_.-]{0,63}")
        val MODULE_ID_PATTERN = Regex("[A-Za-z0-9_.-]{1,64}")
        // The module group is greedy but backtracks to the first dot that still leaves a non-empty
        // suffix.
        val DTC_KEY = Regex("dtc\\.([A-Za-z0-9_.-]{1,64})\\..+")
    }
}
