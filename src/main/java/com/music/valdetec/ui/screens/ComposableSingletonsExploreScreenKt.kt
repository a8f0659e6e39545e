/*
 * Keeps the Explore screen's heading as one stored composable lambda, which draws localized title
 * text in the theme's display-large style and on-background color.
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
import com.music.valdetec.sharedui.resources.explore
import com.music.valdetec.ui.components.PAGE_GUTTER

import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$ExploreScreenKt` {
  /**
   * The LazyItemScope receiver lets it be passed straight in as list item content. Padding is the
   * page gutter on each side, 8dp above and 14dp below, so the first row sits lower.
   */
  internal val exploreTitle: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = stringResource(Res.string.explore),
      modifier = Modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER, top = 8.dp, bottom = 14.dp),
      color = MaterialTheme.colorScheme.onBackground,
      style = MaterialTheme.typography.displayLarge,
    )
  }
}
