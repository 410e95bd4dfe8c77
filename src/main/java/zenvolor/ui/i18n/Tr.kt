package zenvolor.ui.i18n

import androidx.compose.runtime.Composable

/** Look up a localized string for the current composition tree. */
@Composable
fun tr(key: StringKey): String = StringCatalog.get(key, LocalAppLanguage.current)
