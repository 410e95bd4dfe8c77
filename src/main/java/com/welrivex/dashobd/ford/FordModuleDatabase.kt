/*
 * Turns JSON text into validated FordModule records plus a list of warnings, and filters them by
 * network. parse decodes the file, walks its modules in order, skips any with an unrecognised
 * network token, and throws IllegalArgumentException on duplicate ids, duplicate request addresses
 * or blank response addresses. It uppercases addresses and DTC fields. With the constructor
 * private, parse is the only way to build a database.
 */
package com.welrivex.dashobd.ford

import kotlinx.serialization.json.Json

/** The Ford module database parsed from JSON. */
class FordModuleDatabase private constructor(
    val modules: List<FordModule>,
    val warnings: List<String>,
) {
    /**
     * Keeps the modules in their file order.
     */
    fun byNetwork(network: FordNetwork): List<FordModule> =
        modules.filter { it.network == network }

    companion object {
        /**
         * ignoreUnknownKeys lets extra JSON fields pass instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parses the database. Modules with unknown networks are skipped with a warning;
         * duplicate ids, duplicate request addresses and blank response addresses fail.
         */
        fun parse(text: String): FordModuleDatabase {
            val file = json.decodeFromString(FordModuleFile.serializer(), text)
            val warnings = mutableListOf<String>()
            val out = mutableListOf<FordModule>()
            // add returns false on a repeat, which drives the require checks. Ids are recorded
            // only after the network check, so a skipped module does not claim its id.
            val ids = LinkedHashSet<String>()
            val requests = LinkedHashSet<String>()
            for (m in file.modules) {
                val network = FordNetwork.fromTokenOrNull(m.network)
                if (network == null) {
                    warnings += "Skipped module ${m.id}: unknown network \"${m.network}\"."
                    continue
                }
                require(ids.add(m.id)) { "Duplicate Ford module id \"${m.id}\"." }
                // Uppercasing before the duplicate check makes "7e0" and "7E0" collide.
                val request = m.requestAddress.uppercase()
                require(requests.add(request)) {
                    "Duplicate Ford request address \"$request\" (module ${m.id})."
                }
                require(m.responseAddress.isNotBlank()) {
                    "Ford module ${m.id} is missing a response address."
                }
                val confidence = FordConfidence.fromTokenOrLow(m.confidence)
                // Warns only when a confidence token was given and matches no entry name, ignoring
                // case. A null confidence gets no warning.
                if (m.confidence != null && FordConfidence.entries.none { it.name.equals(m.confidence, true) }) {
                    warnings += "Module ${m.id}: unknown confidence \"${m.confidence}\", defaulted to LOW."
                }
                out += FordModule(
                    id = m.id,
                    name = m.name,
                    network = network,
                    requestAddress = request,
                    responseAddress = m.responseAddress.uppercase(),
                    session = m.session,
                    dtcSubfunction = m.dtcSubfunction.uppercase(),
                    statusMask = m.statusMask.uppercase(),
                    readOnly = m.readOnly,
                    provenance = m.provenance,
                    confidence = confidence,
                    platforms = m.platforms,
                )
            }
            return FordModuleDatabase(out, warnings)
        }
    }
}
