/*
 * Carries the confirmation text for a pending clear of all module codes.
 */
package zenvolor.ui.modules

data class PendingClearAll(val confirmationText: String)
