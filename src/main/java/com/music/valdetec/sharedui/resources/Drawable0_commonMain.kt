/*
 * Declares each drawable of the shared UI as a lazily built DrawableResource and registers them by
 * name for the drawable catalogue in ActualResourceCollectors. Every drawable has an id of the
 * form drawable:<name> and exactly one ResourceItem. That item's path joins MD, drawable/ and a
 * file name, so the asset sits under the same root that Res.readBytes and Res.getUri prepend.
 */
@file:OptIn(InternalResourceApi::class)

package com.music.valdetec.sharedui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix is the same literal that Res prepends in readBytes and getUri, so item paths here
 * and paths passed to Res share one root.
 */
private const val MD: String = "composeResources/com.music.valdetec.sharedui.resources/"

/**
 * The annotation attaches a hash number to this resource. Nothing in this file reads it.
 */
@ResourceContentHash(156619363)
internal val Res.drawable.ic_dolby_atmos: DrawableResource by lazy {
      // The lazy delegate builds this object on the first access of Res.drawable.ic_dolby_atmos
      // and returns the same instance after that. Its one item has an empty qualifier set.
      DrawableResource(
    id = "drawable:ic_dolby_atmos",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_dolby_atmos.xml", -1, -1),
    )
)
    }

@ResourceContentHash(-1209316756)
internal val Res.drawable.ic_logo: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_logo",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_logo.png", -1, -1),
    )
)
    }

@ResourceContentHash(360960276)
internal val Res.drawable.ic_player_next: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_player_next",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_player_next.xml", -1, -1),
    )
)
    }

@ResourceContentHash(1414704202)
internal val Res.drawable.ic_player_pause: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_player_pause",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_player_pause.xml", -1, -1),
    )
)
    }

@ResourceContentHash(1294137053)
internal val Res.drawable.ic_player_play: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_player_play",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_player_play.xml", -1, -1),
    )
)
    }

@ResourceContentHash(964142572)
internal val Res.drawable.ic_player_previous: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_player_previous",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/ic_player_previous.xml", -1, -1),
    )
)
    }

@ResourceContentHash(1053450905)
internal val Res.drawable.spotify_logo: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:spotify_logo",
    items = setOf(
      ResourceItem(
    setOf(),
    "${MD}drawable/spotify_logo.webp", -1, -1),
    )
)
    }

/**
 * The lazy drawable map in ActualResourceCollectors calls this. Each put reads a lazy property, so
 * filling the map builds all seven DrawableResource objects at once.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are bare names without the drawable: prefix of the ids. A lookup with ic_logo finds its
  // entry, while drawable:ic_logo does not.
  map.put("ic_dolby_atmos", Res.drawable.ic_dolby_atmos)
  map.put("ic_logo", Res.drawable.ic_logo)
  map.put("ic_player_next", Res.drawable.ic_player_next)
  map.put("ic_player_pause", Res.drawable.ic_player_pause)
  map.put("ic_player_play", Res.drawable.ic_player_play)
  map.put("ic_player_previous", Res.drawable.ic_player_previous)
  map.put("spotify_logo", Res.drawable.spotify_logo)
}
