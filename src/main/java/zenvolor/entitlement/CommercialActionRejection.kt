/*
 * Reasons a commercial action is refused other than a tier block.
 */
package zenvolor.entitlement

enum class CommercialActionRejection { CAPACITY_REACHED, INVALID_INPUT, STALE_ACTION }
