/*
 * Gathers the generated resources of each kind into maps keyed by name and exposes those maps as
 * extension properties on Res. Each map is built lazily on the first read of its property. A fresh
 * mutable map is handed to the collector functions that fill it, so no resource object is created
 * until a caller asks for a whole catalogue.
 */
@file:OptIn(InternalResourceApi::class)

package com.music.valdetec.sharedui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResourceMap: Map<String, DrawableResource> by lazy {
  val map = mutableMapOf<String, DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
  map
}

/**
 * Two collectors fill one map in turn. If both put the same key, the value from the second one
 * stays.
 */
private val stringResourceMap: Map<String, StringResource> by lazy {
  val map = mutableMapOf<String, StringResource>()
  _collectCommonMainString0Resources(map)
  _collectCommonMainString1Resources(map)
  map
}

private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  _collectCommonMainArray0Resources(map)
  map
}

/**
 * No collector fills the plural or font maps, so these stay empty.
 */
private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

private val fontResourceMap: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}

public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResourceMap

public val Res.allStringResources: Map<String, StringResource>
  get() = stringResourceMap

public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResourceMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResourceMap

public val Res.allFontResources: Map<String, FontResource>
  get() = fontResourceMap
