/*
 * Marks whether a DTC category's store contents are currently known.
 */
package zenvolor.obd

enum class SaeStoreKnowledge { KNOWN, UNKNOWN }
