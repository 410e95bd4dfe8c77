/*
 * Merges per-layer diagnostic observations into one report keyed by canonical module identity.
 * Observations from wrong or unverified responders are dropped first. Each remaining module is
 * tagged with a canonical identity from the equivalence lookup, modules are grouped by it, and
 * their faults are grouped by fault identity. Each merged fault keeps its set of observed states,
 * one primary state picked by precedence, and the distinct layer, module and raw-status
 * provenance.
 */
package com.welrivex.dashobd.layers

class DiagnosticResultMerger {
    fun merge(
        observations: List<NormalizedLayerObservation>,
        equivalences: List<ModuleEquivalence> = emptyList(),
    ): MergedDiagnosticReport {
        // Every member and canonical of a group maps to that group's canonical; a module in no
        // group keeps its own identity in the lookup below.
        val canonicalLookup = buildCanonicalLookup(equivalences)
        // Layers filtered out here add no modules, faults or provenance to the report at all.
        val usableObservations = observations.filter { observation ->
            observation.outcomeStatus != LayerOutcomeStatus.WRONG_RESPONDER &&
                observation.outcomeStatus != LayerOutcomeStatus.UNVERIFIED_RESPONDER
        }
        val moduleRecords = usableObservations.flatMap { observation ->
            observation.modules.map { module ->
                LayerModuleRecord(
                    layerId = observation.layerId,
                    module = module,
                    canonicalIdentity = canonicalLookup[module.identity] ?: module.identity,
                )
            }
        }
        // Modules from several layers, or with equivalent identities, collapse into one entry;
        // displayName is taken from the first record in observation order.
        val mergedModules = moduleRecords.groupBy { it.canonicalIdentity }.map { (identity, modules) ->
            val faultRecords = modules.flatMap { moduleRecord ->
                moduleRecord.module.faults.map { fault -> FaultRecord(moduleRecord, fault) }
            }
            // Faults with the same identity merge across layers and modules; identical provenance
            // triples are kept once through distinct.
            val mergedFaults = faultRecords.groupBy { it.fault.identity }.map { (faultIdentity, records) ->
                MergedFault(
                    identity = faultIdentity,
                    observedStates = records.mapTo(mutableSetOf()) { it.fault.state }.toSet(),
                    primaryState = records.minByOrNull { precedence(it.fault.state) }!!.fault.state,
                    provenance = records
                        .map { record ->
                            ObservationProvenance(
                                layerId = record.moduleRecord.layerId,
                                moduleIdentity = record.moduleRecord.module.identity,
                                rawStatus = record.fault.rawStatus,
                            )
                        }
                        .distinct(),
                )
            }
            // Faults sort by standardized code, then subcode, so a null subcode sorts before any
            // non-empty subcode of the same code.
            MergedModule(
                identity = identity,
                displayName = modules.first().module.displayName,
                faults = mergedFaults.sortedWith(compareBy<MergedFault> { it.identity.standardizedCode }.thenBy { it.identity.subcode.orEmpty() }),
            )
        }.sortedWith(compareBy<MergedModule> { it.identity.namespace }.thenBy { it.identity.canonicalAddress })
        return MergedDiagnosticReport(mergedModules)
    }

    /**
     * The canonical is added to its own members so it maps to itself. A module placed under two
     * different canonicals fails with IllegalArgumentException, while repeats that agree are
     * allowed.
     */
    private fun buildCanonicalLookup(
        equivalences: List<ModuleEquivalence>,
    ): Map<ModuleIdentity, ModuleIdentity> {
        val lookup = mutableMapOf<ModuleIdentity, ModuleIdentity>()
        equivalences.forEach { equivalence ->
            (equivalence.members + equivalence.canonical).forEach { member ->
                val previous = lookup.put(member, equivalence.canonical)
                require(previous == null || previous == equivalence.canonical) {
                    "Module $member belongs to conflicting equivalence groups."
                }
            }
        }
        return lookup
    }

    // Lower values win when choosing a fault's primary state.
    private fun precedence(state: FaultState): Int = when (state) {
        FaultState.ACTIVE -> 0
        FaultState.STORED_OR_CONFIRMED -> 1
        FaultState.PERMANENT -> 2
        FaultState.PENDING -> 3
        FaultState.HISTORY -> 4
        FaultState.UNKNOWN -> 5
    }

    /**
     * Keeps the reporting layer and the original module identity next to the resolved canonical,
     * so provenance can still name what each layer saw.
     */
    private data class LayerModuleRecord(
        val layerId: DiagnosticLayerId,
        val module: NormalizedModuleObservation,
        val canonicalIdentity: ModuleIdentity,
    )

    private data class FaultRecord(
        val moduleRecord: LayerModuleRecord,
        val fault: NormalizedFaultObservation,
    )
}
