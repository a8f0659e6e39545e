/*
 * Bundles a coroutine scope, the opened-artist state and the artist page state into a
 * (SubscriptionState) -> Unit callback; each call forwards everything to toggleSubscription.
 */
package com.music.bitchord.desktop

import androidx.compose.runtime.MutableState
import com.music.bitchord.data.model.ArtistPage
import com.music.bitchord.data.model.SubscriptionState
import com.music.bitchord.data.model.UiState
import kotlinx.coroutines.CoroutineScope

/** Function reference to the app's subscribe / unsubscribe handler. */
internal class ToggleSubscriptionAction(
    private val scope: CoroutineScope,
    private val openedArtist: MutableState<DesktopArtistTarget?>,
    private val artistState: MutableState<UiState<ArtistPage>>,
) : (SubscriptionState) -> Unit {
    override fun invoke(subscriptionState: SubscriptionState) {
        // Both MutableState holders go in as they are, so the handler can use their values at call
        // time.
        toggleSubscription(scope, openedArtist, artistState, subscriptionState)
    }
}
