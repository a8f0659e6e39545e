/*
 * Declares three drawable resources on Res.drawable, each created lazily from an id and a single
 * resource item. The item's path joins the MD prefix with a file under drawable/.
 * _collectMainDrawable0Resources registers all three by name for Res.allDrawableResources.
 */
@file:OptIn(InternalResourceApi::class)

package valdetec.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * With this prefix the logo item resolves to
 * composeResources/valdetec.desktopapp.generated.resources/drawable/logo.svg.
 */
private const val MD: String = "composeResources/valdetec.desktopapp.generated.resources/"

@ResourceContentHash(1338594476)
internal val Res.drawable.logo: DrawableResource by lazy {
      DrawableResource(
  "drawable:logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo.svg", -1, -1),
    )
)
    }

@ResourceContentHash(1338594476)
internal val Res.drawable.logo_mark: DrawableResource by lazy {
      DrawableResource(
  "drawable:logo_mark",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_mark.svg", -1, -1),
    )
)
    }

@ResourceContentHash(-1209316756)
internal val Res.drawable.wiwymusic_logo: DrawableResource by lazy {
      DrawableResource(
  "drawable:wiwymusic_logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wiwymusic_logo.png", -1, -1),
    )
)
    }

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" prefix used in the resource id. Reading each property here runs its
  // lazy initializer.
  map.put("logo", Res.drawable.logo)
  map.put("logo_mark", Res.drawable.logo_mark)
  map.put("wiwymusic_logo", Res.drawable.wiwymusic_logo)
}
