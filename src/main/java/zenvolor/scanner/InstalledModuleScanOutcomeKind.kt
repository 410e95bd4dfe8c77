/*
 * Lists the three kinds of outcome an installed-module scan can report.
 */
package zenvolor.scanner

enum class InstalledModuleScanOutcomeKind { RECONCILED, REJECTED, CANCELLED }
