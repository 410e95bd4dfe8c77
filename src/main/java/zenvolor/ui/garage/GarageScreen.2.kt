package zenvolor.ui.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTypography
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Lenient decoder for stored garage snapshots.
private val garageSnapshotJson = Json { ignoreUnknownKeys = true }

/** Display name for a slot — user-set name or fallback "<prefix> N". */
private fun slotName(slots: List<GarageSlotData>, prefix: String, n: Int): String =
    slots.find { it.slotIndex == n }?.name ?: "$prefix $n"

// ══════════════════════════════════════════════════════════════════════════════
// Helpers
// ══════════════════════════════════════════════════════════════════════════════

private fun slotMeta(slots: List<GarageSlotData>, n: Int): String {
    // A slot index with no stored entry is shown as "—".
    val slot = slots.find { it.slotIndex == n } ?: return "—"
    // Any decode failure, such as malformed JSON or a missing required field, shows "—" instead of
    // throwing during list composition.
    return try {
        val json = slot.snapshotJson ?: return "—"
        val v =
            garageSnapshotJson
                .decodeFromString<SimpleGarageSnapshot>(json)
                .vehicle
        // Null fields are dropped before joining, so year 2019, make "Ford" and the rest null
        // gives "2019 Ford". Only when the whole joined text is blank does it fall back to the
        // trimmed VIN, then "—".
        listOfNotNull(v.year, v.make, v.model, v.trim, v.engine).joinToString(" ").ifBlank {
            v.vin?.trim()?.takeIf { it.isNotBlank() } ?: "—"
        }
    } catch (_: Exception) {
        "—"
    }
}

private fun slotHasVin(slots: List<GarageSlotData>, n: Int): Boolean {
    val slot = slots.find { it.slotIndex == n } ?: return false
    val json = slot.snapshotJson ?: return false
    return try {
        val vin =
            garageSnapshotJson
                .decodeFromString<SimpleGarageSnapshot>(json)
                .vehicle.vin
        // A whitespace-only VIN counts as no VIN.
        !vin.isNullOrBlank()
    } catch (_: Exception) {
        // An undecodable snapshot is treated as having no VIN, the same as a missing one.
        false
    }
}

// Rows for slots 1–10, followed by an upgrade prompt unless showAddAndDemo is set.
private fun LazyListScope.garageRows(
    showAddAndDemo: Boolean,
    freeSlots: Int,
    slots: List<GarageSlotData>,
    colors: ZenvoLorColors,
    scanAvailable: Boolean,
    onRowClick: (Int) -> Unit,
    spacing: ZenvoLorSpacing,
    slotKeyPrefix: String,
    vinEditSlot: MutableState<Int?>,
    vinInput: MutableState<String>,
    typography: ZenvoLorTypography,
    onPremiumUpsell: () -> Unit,
) {
    // There are always exactly ten rows, whatever the size of slots. Entries whose slotIndex falls
    // outside 1–10 are never shown.
    items((1..10).toList()) { n ->
        garageItemContent(
            n = n,
            slots = slots,
            showAddAndDemo = showAddAndDemo,
            colors = colors,
            scanAvailable = scanAvailable,
            freeSlots = freeSlots,
            slotKeyPrefix = slotKeyPrefix,
            onRowClick = onRowClick,
            spacing = spacing,
            vinEditSlot = vinEditSlot,
            vinInput = vinInput,
            typography = typography,
        )
    }
    if (!showAddAndDemo) {
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f takes the leftover width, which keeps the upgrade link at the row's
                // end.
                Text(
                    tr(StringKey.GARAGE_MORE_SLOTS_WITH_PLUS),
                    color = colors.textMuted,
                    style = typography.small,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    tr(StringKey.GARAGE_UPGRADE) + " ›",
                    color = colors.info,
                    style = typography.small,
                    modifier = Modifier.clickable(onClick = onPremiumUpsell),
                )
            }
        }
    }
}

@Composable
private fun garageTitle(text: String, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    Text(text, style = typography.h2, color = colors.textPrimary)
}

@Composable
private fun garageBody(text: String, colors: ZenvoLorColors, typography: ZenvoLorTypography) {
    Text(text, style = typography.body, color = colors.textMuted)
}
