/*
 * Adds lazily built name-to-resource maps to Res, one per resource kind. The drawable, string,
 * string-array and plural maps start empty and stay empty. Only the font map gets entries: on its
 * first read it calls _collectCommonMainFont0Resources once, which also creates each font resource
 * at that moment.
 */
package zenvolor.ui.design.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(ExperimentalResourceApi::class)
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }
@OptIn(ExperimentalResourceApi::class)
public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }
@OptIn(ExperimentalResourceApi::class)
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }
@OptIn(ExperimentalResourceApi::class)
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }
/**
 * Callers see a read-only Map, but it is built as a mutable map. The collector writes into it
 * inside apply, before the lazy value is returned, so the map is complete the first time anyone
 * sees it.
 */
@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
public val Res.allFontResources: Map<String, FontResource> by lazy {
      mutableMapOf<String, FontResource>().apply { _collectCommonMainFont0Resources(this) }
}
