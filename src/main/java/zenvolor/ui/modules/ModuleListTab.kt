/*
 * Two tabs that split the module list into DETECTED and OTHER entries.
 */
package zenvolor.ui.modules

enum class ModuleListTab {
    DETECTED,
    OTHER
}
