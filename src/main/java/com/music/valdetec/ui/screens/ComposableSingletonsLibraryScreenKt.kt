/*
 * Keeps the Library screen's heading as one stored composable lambda that draws localized title
 * text in the display-large style.
 */
package com.music.valdetec.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.valdetec.sharedui.resources.Res
import com.music.valdetec.sharedui.resources.library
import com.music.valdetec.ui.components.PAGE_GUTTER

import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$LibraryScreenKt` {
  /**
   * It is used as lazy-list item content through its LazyItemScope receiver. Unlike the Explore
   * heading, its padding is symmetric: the page gutter on both sides and 8dp at top and bottom.
   */
  internal val libraryTitle: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = stringResource(Res.string.library),
      modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
      color = MaterialTheme.colorScheme.onBackground,
      style = MaterialTheme.typography.displayLarge,
    )
  }
}
