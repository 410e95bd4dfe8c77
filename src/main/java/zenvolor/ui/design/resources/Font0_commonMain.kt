/*
 * Declares one FontResource for each bundled font file, as a lazy extension property on Res.font.
 * Each resource has an id that starts with "font:" and a single ResourceItem with no qualifiers,
 * pointing at a .ttf file under the MD prefix. _collectCommonMainFont0Resources writes all seven
 * into a map that the caller supplies, keyed by the bare name. Reading each property there is what
 * creates its lazy value. To add a font, the property and its put line must be added together, or
 * the font will be missing from Res.allFontResources.
 */
package zenvolor.ui.design.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Res.readBytes and Res.getUri prepend this same prefix. So passing
 * "font/ibm_plex_sans_regular.ttf" to readBytes names the same file that the matching resource
 * item points to.
 */
private const val MD: String = "composeResources/zenvolor.ui.design.resources/"

/**
 * For example, this property gets the id "font:ibm_plex_mono_medium" and the file MD +
 * "font/ibm_plex_mono_medium.ttf". The empty qualifier set means the item has no variants.
 */
@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_mono_medium: FontResource by lazy { FontResource("font:ibm_plex_mono_medium", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_mono_medium.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_mono_regular: FontResource by lazy { FontResource("font:ibm_plex_mono_regular", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_mono_regular.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_sans_condensed_medium: FontResource by lazy { FontResource("font:ibm_plex_sans_condensed_medium", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_sans_condensed_medium.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_sans_condensed_semibold: FontResource by lazy {
      FontResource("font:ibm_plex_sans_condensed_semibold", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_sans_condensed_semibold.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_sans_medium: FontResource by lazy { FontResource("font:ibm_plex_sans_medium", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_sans_medium.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_sans_regular: FontResource by lazy { FontResource("font:ibm_plex_sans_regular", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_sans_regular.ttf", -1, -1),
    )) }

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.font.ibm_plex_sans_semibold: FontResource by lazy { FontResource("font:ibm_plex_sans_semibold", setOf(
      ResourceItem(setOf(), "${MD}font/ibm_plex_sans_semibold.ttf", -1, -1),
    )) }

/**
 * Each key is the id without its "font:" prefix. put replaces the value for a key that already
 * exists, so calling this twice on one map still leaves exactly seven entries.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("ibm_plex_mono_medium", Res.font.ibm_plex_mono_medium)
  map.put("ibm_plex_mono_regular", Res.font.ibm_plex_mono_regular)
  map.put("ibm_plex_sans_condensed_medium", Res.font.ibm_plex_sans_condensed_medium)
  map.put("ibm_plex_sans_condensed_semibold", Res.font.ibm_plex_sans_condensed_semibold)
  map.put("ibm_plex_sans_medium", Res.font.ibm_plex_sans_medium)
  map.put("ibm_plex_sans_regular", Res.font.ibm_plex_sans_regular)
  map.put("ibm_plex_sans_semibold", Res.font.ibm_plex_sans_semibold)
}
