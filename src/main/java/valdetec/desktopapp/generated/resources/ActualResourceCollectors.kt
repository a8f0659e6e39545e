/*
 * Builds lazily created name-to-resource maps on Res, one per resource kind. Each map is filled on
 * first access and then reused. The drawable and font maps get their entries from collector
 * functions. The string, string-array and plural maps are returned with no entries.
 */
package valdetec.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  // LinkedHashMap keeps insertion order, so iterating this map yields logo, logo_mark,
  // wiwymusic_logo, the order the collector adds them.
  val map = LinkedHashMap<String, DrawableResource>()
  _collectMainDrawable0Resources(map)
  map
}

// No string resources are bundled, so the map stays empty.
internal val Res.allStringResources: Map<String, StringResource> by lazy {
  val map = LinkedHashMap<String, StringResource>()
  map
}

/**
 * Like the string map, this one and the plural map below are never filled.
 */
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  val map = LinkedHashMap<String, StringArrayResource>()
  map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  val map = LinkedHashMap<String, PluralStringResource>()
  map
}

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = LinkedHashMap<String, FontResource>()
  _collectMainFont0Resources(map)
  map
}
