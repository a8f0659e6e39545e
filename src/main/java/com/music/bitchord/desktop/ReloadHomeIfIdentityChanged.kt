package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.HomeShelf
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

/**
 * If the home identity (signed-in state and active account) changed since the last fetch, reload the
 * home feed.
 */
@Suppress("LongParameterList")
fun reloadHomeIfIdentityChanged(
  homeIdentity: MutableState<String?>,
  youtubeSourceEnabled: Boolean,
  homeSeenTitles: HashSet<String>,
  scope: CoroutineScope,
  homeState: MutableState<UiState<List<HomeShelf>>>,
  homeGeneration: MutableState<Int>,
  homeContinuation: MutableState<String?>,
  homeLoadingMore: MutableState<Boolean>,
  homeRecentsLoading: MutableState<Boolean>,
  wiwyOwner: String,
) {
  // The identity string uses the signed-in bit AND the active account id,
  // so switching between two signed-in accounts also changes it.
  val identity = DesktopYouTubeAuth.isSignedIn().toString() + "/" + DesktopAccounts.activeAccountId()
  val current = homeIdentity.value
  // Null means home has not been fetched yet, so this never starts the first load. A change such
  // as "true/a" to "true/b" reloads.
  if (current != null && identity != current) {
    loadHome(
      youtubeSourceEnabled, homeSeenTitles, scope, homeState, homeGeneration,
      homeIdentity, homeContinuation, homeLoadingMore, homeRecentsLoading, wiwyOwner,
    )
  }
}
