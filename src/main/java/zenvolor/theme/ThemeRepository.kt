/*
 * Contract for reading the active theme, requesting a change that may be blocked, and listing
 * themes.
 */
package zenvolor.theme

import zenvolor.entitlement.CommercialActionResult

interface ThemeRepository {
    val activeTheme: ThemeDefinition
    fun setActiveTheme(theme: ThemeDefinition): CommercialActionResult<Unit>
    fun getAvailableThemes(includePremium: Boolean): List<ThemeDefinition>
}
