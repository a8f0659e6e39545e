@file:OptIn(InternalResourceApi::class)

package com.music.valdetec.sharedui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/** The strings and arrays, one `kind|key|base64 value` line each, read by offset and size. */
private const val MV: String = "composeResources/com.music.valdetec.sharedui.resources/values/strings.commonMain.cvr"

internal val Res.string.lyrics_not_available: StringResource by lazy {
    StringResource("string:lyrics_not_available", "lyrics_not_available", setOf(ResourceItem(setOf(), MV, 0, 56)))
}

internal val Res.array.lyrics_loading_lines: StringArrayResource by lazy {
    StringArrayResource("string-array:lyrics_loading_lines", "lyrics_loading_lines", setOf(ResourceItem(setOf(), MV, 57, 165)))
}

@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
    map.put("lyrics_not_available", Res.string.lyrics_not_available)
}

/** The second chunk of strings: none of its strings is used in the build. */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) = Unit

@InternalResourceApi
internal fun _collectCommonMainArray0Resources(map: MutableMap<String, StringArrayResource>) {
    map.put("lyrics_loading_lines", Res.array.lyrics_loading_lines)
}
