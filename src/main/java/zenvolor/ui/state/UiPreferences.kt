package zenvolor.ui.state

import com.welrivex.dashobd.i18n.AppLanguage
import kotlinx.serialization.Serializable

// Only the first two preferences are set; the rest keep their declared defaults.
val uiPreferencesDefaults = UiPreferences(
    "#D1D5DB",
    "#22C55E"
)

/**
 * Arguments follow ThemePreset's declared order, so swapped colors still compile. Default's first
 * two colors equal the two values passed to uiPreferencesDefaults.
 */
val themePresets = listOf(
    ThemePreset("Default", "Silver/Green", "#D1D5DB", "#22C55E", "#D1D5DB", "#D1D5DB", "#22C55E", "#D1D5DB", "[silver, green, silver]"),
    ThemePreset("Hot Ice", "Silver/Red", "#D1D5DB", "#EF4444", "#D1D5DB", "#D1D5DB", "#EF4444", "#EF4444", "[silver, silver, red]"),
    ThemePreset("Limeglass", "Ice/Green", "#F2F4F7", "#22C55E", "#D1D5DB", "#F2F4F7", "#22C55E", "#22C55E", "[silver, ice, green]"),
    ThemePreset("Forge", "Amber/Slate", "#F59E0B", "#94A3B8", "#D1D5DB", "#F59E0B", "#94A3B8", "#94A3B8", "[silver, amber, slate]"),
    ThemePreset("Ice Bloom", "Coral/Ice", "#FB7185", "#E2E8F0", "#D1D5DB", "#FB7185", "#E2E8F0", "#E2E8F0", "[silver, coral, ice]")
)

/**
 * Настройки отображения приборного щитка.
 */
@Serializable
data class UiPreferences(
    val textColorHex: String,
    val graphColorHex: String,
    val shiftLightEnabled: Boolean = true,
    /** null — значение не задано. */
    val redlineRpm: Int? = null,
    val gaugeGlowEnabled: Boolean = true,
    /** Цвет свечения (hex); null — не задан. */
    val gaugeGlowColorHex: String? = null,
    /** Landscape-режим домашнего экрана на дисплее кластера. */
    val clusterLandscapeHomeEnabled: Boolean = false,
    val clusterGaugeLayout: ClusterGaugeLayout = ClusterGaugeLayout.BALANCED,
    /** Скрывать датчики и слоты, не поддерживаемые подключённой ECU. */
    val hideUnsupportedSensors: Boolean = false,
    /** Язык интерфейса приложения. Значение по умолчанию — EN (англ). */
    val language: AppLanguage = AppLanguage.EN,
    /** Быстрая запись логов. */
    val fastLoggingEnabled: Boolean = false,
)
