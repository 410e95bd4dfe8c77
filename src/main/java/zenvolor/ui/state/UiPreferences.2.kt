package zenvolor.ui.state

import com.welrivex.dashobd.i18n.AppLanguage
import kotlinx.serialization.Serializable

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
