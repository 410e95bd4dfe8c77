/*
 * Reads and writes the app's display settings, saved car customization profiles and fuel type in
 * one private SharedPreferences file. Loading fills absent keys with defaults or fixed literals
 * and makes a one-time write that turns gauge glow on. Saving settings compares them with what is
 * stored and asks the feature gatekeeper only about the gated parts that changed. Profiles live as
 * newline-separated, pipe-delimited lines under a single key, so saving first rejects fields that
 * contain those delimiters. Every write goes through the editor's apply(), so it is queued rather
 * than committed synchronously.
 */
package zenvolor

import android.content.Context
import com.welrivex.dashobd.i18n.AppLanguage
import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.ui.state.ClusterGaugeLayout
import zenvolor.ui.state.FuelType
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.uiPreferencesDefaults
import java.util.Locale

/**
 * Unlike the keys below, the file name is not private, so code outside this file can open the same
 * prefs.
 */
const val UiPrefsName = "zenvolor_ui_prefs"
private const val TextColorKey = "text_color_hex"
private const val GraphColorKey = "graph_color_hex"
private const val ShiftLightEnabledKey = "shift_light_enabled"
private const val RedlineRpmKey = "redline_rpm"
private const val GaugeGlowEnabledKey = "gauge_glow_enabled"
private const val GaugeGlowColorKey = "gauge_glow_color_hex"
/**
 * Marker key: once it is true, loading no longer forces glow on.
 */
private const val GaugeGlowDefaultMigratedKey = "gauge_glow_default_on_migrated_v1"
private const val ClusterLandscapeHomeKey = "cluster_landscape_home_enabled"
private const val ClusterGaugeLayoutKey = "cluster_gauge_layout"
private const val HideUnsupportedSensorsKey = "hide_unsupported_sensors"
private const val FastLoggingEnabledKey = "fast_logging_enabled"
private const val LanguageKey = "app_language_tag"
private const val ProfilesKey = "car_customization_profiles"
private const val FuelTypeKey = "fuel_type"

/**
 * Builds a UiPreferences from the stored values, falling back to uiPreferencesDefaults or fixed
 * literals for each field. It is not read-only, because the first call writes the glow migration.
 */
internal fun loadUiPreferences(context: Context): UiPreferences {
    val prefs = context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE)
    // A stored graph color equal to this value, in any letter case, counts as unset, so a stored
    // old default yields the current default.
    val legacyGraphDefault = "#60A5FA"
    // A stored non-positive redline means no redline is set.
    val storedRedline = when {
        // An absent key gives the default redline, and a key that is present gives its value or
        // null. For example, stored 7000 gives 7000 and stored 0 gives null.
        !prefs.contains(RedlineRpmKey) -> uiPreferencesDefaults.redlineRpm
        else -> prefs.getInt(RedlineRpmKey, 0).takeIf { it > 0 }
    }
    val storedGraphHex = prefs.getString(GraphColorKey, null)?.takeUnless {
        it.equals(legacyGraphDefault, ignoreCase = true)
    } ?: uiPreferencesDefaults.graphColorHex
    // Glow and the marker are set together, so a user who later turns glow off is not overridden
    // on the next load. apply() updates the in-memory values at once, so the glow read below
    // already sees true.
    if (!prefs.getBoolean(GaugeGlowDefaultMigratedKey, false)) {
        prefs.edit()
            .putBoolean(GaugeGlowEnabledKey, true)
            .putBoolean(GaugeGlowDefaultMigratedKey, true)
            .apply()
    }
    return UiPreferences(
        textColorHex = prefs.getString(TextColorKey, null) ?: uiPreferencesDefaults.textColorHex,
        graphColorHex = storedGraphHex,
        shiftLightEnabled = prefs.getBoolean(ShiftLightEnabledKey, uiPreferencesDefaults.shiftLightEnabled),
        redlineRpm = storedRedline,
        gaugeGlowEnabled = prefs.getBoolean(GaugeGlowEnabledKey, true),
        gaugeGlowColorHex = prefs.getString(GaugeGlowColorKey, null),
        clusterLandscapeHomeEnabled = prefs.getBoolean(ClusterLandscapeHomeKey, false),
        clusterGaugeLayout = ClusterGaugeLayout.fromKey(prefs.getString(ClusterGaugeLayoutKey, null)),
        hideUnsupportedSensors = prefs.getBoolean(HideUnsupportedSensorsKey, false),
        fastLoggingEnabled = prefs.getBoolean(FastLoggingEnabledKey, uiPreferencesDefaults.fastLoggingEnabled),
        language = if (prefs.contains(LanguageKey)) {
            // An explicitly saved language takes precedence over the device locale.
            AppLanguage.fromLanguageTag(prefs.getString(LanguageKey, null))
        } else {
            // Only the bare language code is passed, e.g. "en" from an en-US locale.
            AppLanguage.fromLanguageTag(Locale.getDefault().language)
        },
    )
}

/**
 * A theme change needs CUSTOM_THEMES and a layout change needs CUSTOM_LAYOUTS, and any gate result
 * other than Blocked lets the save through. If both parts changed and both are blocked, the
 * theme's Blocked is returned. A block writes nothing.
 */
internal fun saveUiPreferences(
    context: Context,
    preferences: UiPreferences,
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
): CommercialActionResult<Unit> {
    // The comparison is against what load returns, so a save that changes only ungated fields,
    // such as shift light or redline, needs no feature. This load can also perform the glow
    // migration write.
    val previous = loadUiPreferences(context)
    if (!previous.hasSameTheme(preferences)) {
        val blocked = gatekeeper.require(ZenvoLorFeature.CUSTOM_THEMES) as? FeatureGateResult.Blocked
        if (blocked != null) return CommercialActionResult.Blocked(blocked)
    }
    if (previous.clusterGaugeLayout != preferences.clusterGaugeLayout) {
        val blocked = gatekeeper.require(ZenvoLorFeature.CUSTOM_LAYOUTS) as? FeatureGateResult.Blocked
        if (blocked != null) return CommercialActionResult.Blocked(blocked)
    }
    // Once both checks pass, every field is written, gated or not.
    persistUiPreferences(context, preferences)
    return CommercialActionResult.Completed(Unit)
}

/**
 * Theme equality covers only these four fields, and layout is compared separately in
 * saveUiPreferences.
 */
internal fun UiPreferences.hasSameTheme(other: UiPreferences): Boolean =
    textColorHex == other.textColorHex &&
        graphColorHex == other.graphColorHex &&
        gaugeGlowEnabled == other.gaugeGlowEnabled &&
        gaugeGlowColorHex == other.gaugeGlowColorHex

/**
 * Writes every field with no gate check; in this file, gating happens only in saveUiPreferences.
 */
internal fun persistUiPreferences(context: Context, preferences: UiPreferences) {
    context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE)
        .edit()
        .putString(TextColorKey, preferences.textColorHex)
        .putString(GraphColorKey, preferences.graphColorHex)
        .putBoolean(ShiftLightEnabledKey, preferences.shiftLightEnabled)
        .putBoolean(GaugeGlowEnabledKey, preferences.gaugeGlowEnabled)
        .putBoolean(GaugeGlowDefaultMigratedKey, true)
        .putBoolean(ClusterLandscapeHomeKey, preferences.clusterLandscapeHomeEnabled)
        .putString(ClusterGaugeLayoutKey, preferences.clusterGaugeLayout.key)
        .putBoolean(HideUnsupportedSensorsKey, preferences.hideUnsupportedSensors)
        .putString(LanguageKey, preferences.language.tag)
        .putBoolean(FastLoggingEnabledKey, preferences.fastLoggingEnabled)
        .apply {
            // This apply is Kotlin's scope function on the editor, not the commit; a null redline
            // or glow color removes its key instead of writing a value, and the trailing apply()
            // commits.
            if (preferences.redlineRpm == null) remove(RedlineRpmKey)
            else putInt(RedlineRpmKey, preferences.redlineRpm)
            if (preferences.gaugeGlowColorHex == null) remove(GaugeGlowColorKey)
            else putString(GaugeGlowColorKey, preferences.gaugeGlowColorHex)
        }
        .apply()
}

// ── Car customization profiles ──────────────────────────────────────────────
// A profile bundles a UI theme + dashboard row layout under one name. Stored
// as pipe/newline separated lines in the same UI prefs file:
//   Name|textColor|graphColor|cmd1,cmd2,...
internal fun loadCarCustomizationProfiles(context: Context): List<CarCustomizationProfile> {
    // The whole value is trimmed, so trailing blank lines are dropped, and a missing or blank
    // value gives an empty list.
    val raw = context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE)
        .getString(ProfilesKey, null)
        ?.trim()
        .orEmpty()
    if (raw.isBlank()) return emptyList()
    return raw.split("\n").mapNotNull { line ->
        val parts = line.split("|")
        // A line without exactly four fields is skipped, so one bad line does not hide the others.
        if (parts.size != 4) return@mapNotNull null
        // Only the two colors are stored, and every other UiPreferences field takes its
        // constructor default. Commands are trimmed and blanks dropped, so "a, b," gives [a, b].
        CarCustomizationProfile(
            name = parts[0],
            uiPreferences = UiPreferences(textColorHex = parts[1], graphColorHex = parts[2]),
            rowCommands = parts[3].split(",").map { it.trim() }.filter { it.isNotBlank() },
        )
    }
}

/**
 * The gate is checked first, so a blocked user gets Blocked even for invalid input; validation and
 * then capacity follow.
 */
internal fun saveCarCustomizationProfile(
    context: Context,
    profile: CarCustomizationProfile,
    gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
): CommercialActionResult<Unit> {
    val blocked = gatekeeper.require(ZenvoLorFeature.SAVABLE_PROFILES) as? FeatureGateResult.Blocked
    if (blocked != null) return CommercialActionResult.Blocked(blocked)
    if (profile.name.isBlank()) return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
    val storedFields = listOf(profile.name, profile.uiPreferences.textColorHex, profile.uiPreferences.graphColorHex)
    // A pipe or line break in the name or colors would shift fields or split the line when it is
    // loaded.
    if (storedFields.any { it.contains('|') || it.contains('\n') || it.contains('\r') }) {
        return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
    }
    // Commands also may not contain commas, since a comma is their own separator.
    if (profile.rowCommands.any { it.contains(',') || it.contains('|') || it.contains('\n') || it.contains('\r') }) {
        return CommercialActionResult.Rejected(CommercialActionRejection.INVALID_INPUT)
    }
    val prefs = context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE)
    val stored = prefs.getString(ProfilesKey, null).orEmpty()
    // Raw lines are kept as stored, malformed ones included, so rewriting the list preserves them.
    val current = if (stored.isEmpty()) emptyList() else stored.split("\n")
    val serialized = "${profile.name}|${profile.uiPreferences.textColorHex}|${profile.uiPreferences.graphColorHex}|${profile.rowCommands.joinToString(",")}"
    // Names match ignoring case, so saving "track" replaces "Track" and stores the new spelling.
    val existingIndex = current.indexOfFirst {
        it.substringBefore('|').equals(profile.name, ignoreCase = true)
    }
    // Capacity counts only lines that parse and applies only to new names, so replacing works at
    // eight. With eight valid profiles, a ninth new name gets CAPACITY_REACHED.
    if (existingIndex < 0 && loadCarCustomizationProfiles(context).size >= 8) {
        return CommercialActionResult.Rejected(CommercialActionRejection.CAPACITY_REACHED)
    }
    val updated = if (existingIndex >= 0) {
        // Replace existing profile with the same name.
        current.toMutableList().also { it[existingIndex] = serialized }
    } else {
        // New profiles are prepended, so loading returns the newest first.
        listOf(serialized) + current
    }
    prefs.edit().putString(ProfilesKey, updated.joinToString("\n")).apply()
    return CommercialActionResult.Completed(Unit)
}

/** The car settings' fuel type, stored by ordinal; UNKNOWN (ordinal 0) when never set. */
internal fun loadFuelType(context: Context): FuelType =
    FuelType.entries.getOrElse(
        context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE).getInt(FuelTypeKey, 0)
    ) { FuelType.UNKNOWN }

/**
 * The enum ordinal is stored, so reordering FuelType entries changes what saved values mean; an
 * ordinal past the end loads as UNKNOWN.
 */
internal fun saveFuelType(context: Context, fuelType: FuelType) {
    context.getSharedPreferences(UiPrefsName, Context.MODE_PRIVATE).edit().putInt(FuelTypeKey, fuelType.ordinal).apply()
}
