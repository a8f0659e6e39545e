/*
 * Pairs a shelf item with the vector icon shown for it, plus an optional drawable logo.
 */
package com.music.bitchord.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.music.bitchord.data.model.ShelfItem
import org.jetbrains.compose.resources.DrawableResource

/**
 * As a data class, equality and hashing compare all three properties, including the logo.
 */
data class LibraryLink(
    val item: ShelfItem,
    val icon: ImageVector,
    val logo: DrawableResource? = null
)
