/*
 * Supplies a fixed list of named hex colors and turns hex strings into Compose colors, returning
 * null for input it cannot read.
 */
package zenvolor.ui.state

import androidx.compose.ui.graphics.Color

/**
 * Each entry is built from a name and a six-digit hex string with a leading "#", the form
 * colorFromHex reads as opaque.
 */
val customColorChoices = listOf(
    NamedColorChoice("Crimson", "#DC2626"),
    NamedColorChoice("Red", "#EF4444"),
    NamedColorChoice("Coral", "#FB7185"),
    NamedColorChoice("Rose", "#F43F5E"),
    NamedColorChoice("Orange", "#F97316"),
    NamedColorChoice("Amber", "#F59E0B"),
    NamedColorChoice("Yellow", "#EAB308"),
    NamedColorChoice("Lime", "#84CC16"),
    NamedColorChoice("Green", "#22C55E"),
    NamedColorChoice("Emerald", "#10B981"),
    NamedColorChoice("Teal", "#14B8A6"),
    NamedColorChoice("Cyan", "#06B6D4"),
    NamedColorChoice("Blue", "#3B82F6"),
    NamedColorChoice("Sky", "#0EA5E9"),
    NamedColorChoice("Indigo", "#6366F1"),
    NamedColorChoice("Purple", "#8B5CF6"),
    NamedColorChoice("Violet", "#A855F7"),
    NamedColorChoice("Magenta", "#D946EF"),
    NamedColorChoice("Silver", "#D1D5DB"),
    NamedColorChoice("Slate", "#94A3B8"),
    NamedColorChoice("Charcoal", "#475569"),
    NamedColorChoice("Ice White", "#F2F4F7"),
    NamedColorChoice("Ice", "#E2E8F0")
)

fun colorFromHex(hex: String): Color? {
    val normalized = hex.removePrefix("#").let { stripped ->
        when (stripped.length) {
            // Six digits get an "FF" alpha prefix, so "#3B82F6" becomes "FF3B82F6", a fully opaque
            // ARGB value; eight digits are taken as already ARGB, and any other length returns
            // null from colorFromHex itself.
            6 -> "FF$stripped"
            8 -> stripped
            else -> return null
        }
    }
    // toLong(16) throws on non-hex characters, and runCatching turns that into null; Color(Long)
    // reads the number as 0xAARRGGBB.
    return runCatching { Color(normalized.toLong(16)) }.getOrNull()
}
