/*
 * The three terminal outcomes an installed-module report can carry.
 */
package zenvolor.scanner

public enum class InstalledModuleReportKind {
    SUCCESS,
    REJECTED,
    CANCELLED,
}
