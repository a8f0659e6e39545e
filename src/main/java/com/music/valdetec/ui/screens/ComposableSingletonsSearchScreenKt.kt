/*
 * Stores the Search screen's fixed composable pieces as lambdas: two empty-state messages, the
 * icon-and-label contents of the Play and add-to-playlist buttons, and spacer and divider list
 * items. Lambdas on LazyItemScope serve as lazy-list item content, and those on RowScope fill a
 * button's content row. Each one can only be invoked where its receiver scope is available.
 */
package com.music.valdetec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.music.valdetec.sharedui.resources.Res
import com.music.valdetec.sharedui.resources.play
import com.music.valdetec.sharedui.resources.playlist_action
import com.music.valdetec.sharedui.resources.search_empty
import com.music.valdetec.sharedui.resources.search_library_empty
import com.music.valdetec.ui.components.MessageState
import com.music.valdetec.ui.components.PAGE_GUTTER

import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$SearchScreenKt` {
  /**
   * Both empty states reuse MessageState and differ only in the string resource they show.
   */
  internal val noResults: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    MessageState(stringResource(Res.string.search_empty))
  }

  internal val noLibraryResults: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    MessageState(stringResource(Res.string.search_library_empty))
  }

  internal val playButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    // The icon's content description is null because the text label beside it already names the
    // action. The 6dp spacer keeps the icon off the text.
    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text = stringResource(Res.string.play))
  }

  internal val playlistButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    // It uses the same icon, 6dp gap and label layout as the Play content, so both button contents
    // share one arrangement.
    Icon(imageVector = Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text = stringResource(Res.string.playlist_action))
  }

  internal val spacerItem: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(8.dp))
  }

  internal val dividerItem: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    // A hairline divider inset by the page gutter on both sides, drawn in the outline color at 40%
    // alpha so it stays faint.
    HorizontalDivider(
      modifier = Modifier.padding(start = PAGE_GUTTER, end = PAGE_GUTTER),
      thickness = 0.5.dp,
      color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
    )
  }
}
