/*
 * Serializable holder for one setting's optional JSON value, readable as a query string, or null
 * when unset.
 */
package com.music.valdetec.desktop

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class DesktopAddonSettingOption(
    val value: JsonElement? = null,
) {
    val stringValue: String?
        get() = value?.asQueryValue()
}
