/*
 * Gives a module's identity and display name together with its merged faults.
 */
package com.welrivex.dashobd.layers

data class MergedModule(
    val identity: ModuleIdentity,
    val displayName: String,
    val faults: List<MergedFault>,
)
