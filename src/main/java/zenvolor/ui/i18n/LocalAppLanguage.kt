package zenvolor.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.welrivex.dashobd.i18n.AppLanguage

/** Provides the current AppLanguage to the composition, defaulting to English. */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = staticCompositionLocalOf { AppLanguage.EN }
