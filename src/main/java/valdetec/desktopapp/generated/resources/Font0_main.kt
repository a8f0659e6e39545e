/*
 * Declares five font resources on Res.font, one for each SF Pro Display weight file. Each is built
 * lazily from an id and one resource item pointing to an .otf file under font/.
 * _collectMainFont0Resources adds all five, keyed by bare name, to the map behind
 * Res.allFontResources. That map reads them only once, on its own first access.
 */
@file:OptIn(InternalResourceApi::class)

package valdetec.desktopapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This duplicates the prefix in the drawable file because each file's private constant is visible
 * only inside that file. With it, the bold font resolves to
 * composeResources/valdetec.desktopapp.generated.resources/font/sf_pro_display_bold.otf.
 */
private const val MD: String = "composeResources/valdetec.desktopapp.generated.resources/"

@ResourceContentHash(-1083748600)
internal val Res.font.sf_pro_display_bold: FontResource by lazy {
      FontResource(
  "font:sf_pro_display_bold",
    setOf(
      ResourceItem(setOf(), "${MD}font/sf_pro_display_bold.otf", -1, -1),
    )
)
    }

@ResourceContentHash(-1072564297)
internal val Res.font.sf_pro_display_heavy: FontResource by lazy {
      FontResource(
  "font:sf_pro_display_heavy",
    setOf(
      ResourceItem(setOf(), "${MD}font/sf_pro_display_heavy.otf", -1, -1),
    )
)
    }

@ResourceContentHash(-49885457)
internal val Res.font.sf_pro_display_medium: FontResource by lazy {
      FontResource(
  "font:sf_pro_display_medium",
    setOf(
      ResourceItem(setOf(), "${MD}font/sf_pro_display_medium.otf", -1, -1),
    )
)
    }

@ResourceContentHash(1658950365)
internal val Res.font.sf_pro_display_regular: FontResource by lazy {
      FontResource(
  "font:sf_pro_display_regular",
    setOf(
      ResourceItem(setOf(), "${MD}font/sf_pro_display_regular.otf", -1, -1),
    )
)
    }

@ResourceContentHash(1264455709)
internal val Res.font.sf_pro_display_semibold: FontResource by lazy {
      FontResource(
  "font:sf_pro_display_semibold",
    setOf(
      ResourceItem(setOf(), "${MD}font/sf_pro_display_semibold.otf", -1, -1),
    )
)
    }

/**
 * Fills the given map with all five fonts in a fixed order. put replaces an existing value, so
 * running this on a map that already holds these keys still leaves one entry per name.
 */
@InternalResourceApi
internal fun _collectMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Accessing the property here creates its FontResource if it has not been created yet.
  map.put("sf_pro_display_bold", Res.font.sf_pro_display_bold)
  map.put("sf_pro_display_heavy", Res.font.sf_pro_display_heavy)
  map.put("sf_pro_display_medium", Res.font.sf_pro_display_medium)
  map.put("sf_pro_display_regular", Res.font.sf_pro_display_regular)
  map.put("sf_pro_display_semibold", Res.font.sf_pro_display_semibold)
}
