/*
 * Scope tag that UndoManagerHolder uses to filter undo, label lookups and cluster counts.
 */
package zenvolor.undo

enum class RestoreScope { GLOBAL, CLUSTER }
