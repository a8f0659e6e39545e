/*
 * Checks the rules behind the library sync, the saved likes and the library grid. The sync test
 * signs Innertube in with a cookie from TestStandIns.youtubeAccount and clears it in a finally
 * block. The sync helper runs syncLibrary inside a coroutineScope, so the merged likes are read
 * only after every job launched on that scope has finished. The other tests call syncLikedIds,
 * DesktopPersistence and LibraryGridSpec directly.
 */
package com.music.bitchord.desktop

import TestStandIns
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.music.bitchord.data.innertube.Innertube
import com.music.bitchord.data.model.LibraryPage
import com.music.bitchord.data.model.UiState
import com.music.bitchord.ui.components.LibraryGridSpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** The rules the library's syncs and the saved likes rest on. */
class DesktopLibrarySyncTest {
    /**
     * The video ids that the test account is built with as likes; the expected sets are derived
     * from it.
     */
    private val bolero = TestStandIns.bolero

    init {
        // The account's settings point at the stand-in before its object reads them.
        TestStandIns.accountUrl
    }

    /**
     * Builds fresh states on every call and passes this scope as the launch scope, so the returned
     * value includes any later pages of likes. The account argument becomes the account state, and
     * the second assertion depends on it differing from DesktopAccounts.activeAccountId().
     */
    private suspend fun sync(likedIds: MutableSet<String>, account: String?) = coroutineScope {
        // A copy of likedIds, so the state the sync writes is not the caller's set.
        val liked = mutableStateOf(likedIds.toSet())
        // The scope waits for the walk behind the first page of likes.
        syncLibrary(mutableStateOf(false), mutableStateOf<UiState<LibraryPage>>(UiState.Loading), liked, DesktopPersistence(), mutableStateOf(account), this, mutableStateOf<Job?>(null))
        liked
    }.value

    @Test
    fun theLikesWalkKeepsLocalLikesAndIsDroppedWhenTheAccountChanged() = runBlocking {
        Innertube.cookie = TestStandIns.youtubeAccount(bolero)
        try {
            // The account matches the active one, so the whole walk is merged: every id in bolero
            // plus "local".
            assertEquals(bolero.toSet() + "local", sync(mutableSetOf("local"), DesktopAccounts.activeAccountId()))
            // Started for another account: only the first page, which the library showed, is merged.
            assertEquals(bolero.drop(1).toSet() + "local", sync(mutableSetOf("local"), "another"))
        } finally {
            // Reset even on failure, so later tests start signed out.
            Innertube.cookie = null
        }
    }

    @Test
    fun aFailedFavouritesFetchChangesNothing() = runBlocking {
        // Clearing the session is how this test makes the favourites fetch fail.
        WiwyAccount.session.value = null
        val persistence = DesktopPersistence().apply { saveLikedIds(setOf("saved")) }
        val liked = mutableStateOf(setOf("local"))
        // On failure neither the in-memory likes nor the saved ones may change, as the two
        // assertions below check.
        syncLikedIds(persistence, liked)
        assertEquals(setOf("local"), liked.value)
        assertEquals(setOf("saved"), persistence.likedIds())
    }

    @Test
    fun everyLikeIsSavedHoweverManyAndFewerLeaveNoneBehind() {
        val persistence = DesktopPersistence()
        // 2,000 distinct ids, zero-padded to eight digits: 1 becomes "id00000001".
        val many = (1..2_000).map { "id%08d".format(it) }.toSet()
        persistence.saveLikedIds(many)
        // A new DesktopPersistence reads the ids back, not the instance that wrote them.
        assertEquals(many, DesktopPersistence().likedIds())
        // A smaller save replaces the set: none of the 2,000 earlier ids may remain.
        persistence.saveLikedIds(setOf("one"))
        assertEquals(setOf("one"), DesktopPersistence().likedIds())
    }

    @Test
    fun theLibraryGridFitsAsManyCardsAsTheWidthTakes() {
        // At 1,000 dp five cards fit, each 187.2 dp wide, so the cards take 936 dp and the rest of
        // the width lies outside them.
        assertEquals(5, LibraryGridSpec.forWidth(1_000.dp).columns)
        assertEquals(187.2.dp.value, LibraryGridSpec.forWidth(1_000.dp).cardWidth.value, 0.01f)
        // Even a width too narrow for one card gives one column, never zero.
        assertEquals(1, LibraryGridSpec.forWidth(100.dp).columns)
    }
}
