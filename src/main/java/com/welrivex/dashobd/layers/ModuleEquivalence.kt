/*
 * Groups module identities under one canonical identity and refuses an empty member set.
 */
package com.welrivex.dashobd.layers

data class ModuleEquivalence(
    val canonical: ModuleIdentity,
    val members: Set<ModuleIdentity>
) {
    /**
     * require throws IllegalArgumentException on an empty set, so no instance exists without
     * members.
     */
    init {
        require(members.isNotEmpty()) { "Module equivalence must contain at least one member." }
    }
}
