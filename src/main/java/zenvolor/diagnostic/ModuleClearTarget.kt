package zenvolor.diagnostic

//  Module clear target.

data class ModuleClearTarget(
    val moduleId: String,
    val moduleDisplayName: String,
    val canExecute: Boolean = false,
    val blockedReason: String = "This module clear is blocked until vehicle-specific coverage is verified.",
)
