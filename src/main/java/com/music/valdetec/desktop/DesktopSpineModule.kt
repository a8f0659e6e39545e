/*
 * Holds one module entry for kotlinx.serialization, where every absent key takes its default and
 * the tags key falls back to labels.
 */
package com.music.valdetec.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The raw tag lists stay private, so callers read only the merged tags property.
 */
@Serializable
data class DesktopSpineModule(
    val id: String = "",
    val name: String = "",
    val author: String = "",
    val version: String = "",
    val type: String = "MODULE",
    val description: String = "",
    @SerialName("tags") private val declaredTags: List<String> = emptyList(),
    @SerialName("labels") private val declaredLabels: List<String> = emptyList(),
    val download: String = "",
    val trusted: Boolean = false,
) {
    // Falls back to "labels" when no "tags" were declared.
    val tags: List<String>
        get() = declaredTags.ifEmpty { declaredLabels }
}
