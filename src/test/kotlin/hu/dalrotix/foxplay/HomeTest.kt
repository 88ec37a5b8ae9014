/*
 * Drives the home screen's live, continue-watching, wish list and settings tabs through semantics
 * actions and dispatched remote keys, against the stub server started by AppTest. Each test starts
 * the app logged in through open, which stores the scenario that the key helper and the view model
 * getter use. Restart closes that scenario and opens a new one, so checks made after it show what
 * survived in storage and the disk cache. Results are checked on screen and, where the screen
 * cannot show them, through the view model or the stored settings.
 */
package hu.dalrotix.foxplay

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import hu.dalrotix.foxplay.data.dataStore
import hu.dalrotix.foxplay.ui.AppViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 5-7, 13 and 14: the home screen's tabs, worked as a user does, against the stub. */
class HomeTest : AppTest() {
    /**
     * Set by open and replaced by restart. Key events and the view model getter always act on the
     * current activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The model is looked up again on every read, so after a restart it is the new activity's
     * model.
     */
    private val vm: AppViewModel
        get() = viewModelOf(scenario)


    /** Starts the app logged in, opens [tab] and waits for [ready]. */
    private fun open(tab: Int, vararg ready: String) {
        // Launch also registers the scenario with AppTest, which closes it after the test.
        scenario = launch()
        // The tab is awaited first, because onNodeWithText fails when no node matches yet.
        waitFor(str(tab)); click(str(tab))
        ready.forEach { waitFor(it) }
    }

    /**
     * The old activity is closed before the new one opens, so only one composes at a time.
     */
    private fun restart(tab: Int, vararg ready: String) { scenario.close(); open(tab, *ready) }
    /**
     * This runs the node's click action directly. It fails unless exactly one node has this text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * It targets the single node that accepts text, so it fails on a screen with two text fields.
     * It clears the old text before typing.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    /**
     * This is the vertical position in root coordinates, so a smaller value means higher on
     * screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /**
     * The trailing space after the path keeps a longer path with the same prefix from counting.
     */
    private fun posts(path: String) = stub.requests().count { it.startsWith("POST $path ") }

    /**
     * A long press is sent as DOWN, a second DOWN with repeat count 1 as a held key sends, then
     * UP. After that the test waits for Compose to settle.
     */
    private fun key(code: Int, long: Boolean = false) {
        scenario.onActivity { a ->
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            if (long) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    /**
     * In "HU | Magyar" the count text shows 2 and Sport Arena is gone. The search "duna" then
     * leaves only Duna.
     */
    @Test fun categoryAndSearchNarrowLiveListShownFromCacheWithoutServer() {
        open(R.string.home_live, "1. M1")
        click(str(R.string.cat_all))
        click("HU | Magyar")
        waitFor(str(R.string.cat_count, 2))
        compose.onNodeWithText("4. Sport Arena").assertDoesNotExist()
        compose.onNodeWithText("1. M1").assertExists()
        type("duna")
        compose.onNodeWithText("1. M1").assertDoesNotExist()
        compose.onNodeWithText("2. Duna").assertExists()
        // Second start with the server gone: the catalogue comes from the disk cache.
        compose.waitUntil(15_000) { !vm.refreshing && vm.seriesItems.isNotEmpty() }
        // With the stub stopped, no request can be answered for the rest of this test.
        scenario.close(); stub.stop()
        // Both channels showing now proves they came from the disk cache written by the first
        // start.
        open(R.string.home_live, "2. Duna", "1. M1")
    }

    @Test fun watchedMovieShowsUnderContinueWatching() {
        // A position of 30 s out of 120 s for the movie key v:202 is stored before launch.
        runBlocking { app.prefs.saveWatchPos("v:202", 30_000, 120_000) }
        scenario = launch()
        waitFor(str(R.string.row_continue))
        // The row is the node right after its header.
        val header = compose.onNodeWithText(str(R.string.row_continue)).fetchSemanticsNode()
        val rows = header.parent!!.children
        // The row is the sibling right after the header. If the header were last, indexing would
        // fail the test.
        val row = rows[rows.indexOfFirst { it.id == header.id } + 1]
        // The row's children must carry exactly one text between them, the saved movie's title.
        assertEquals(listOf("Fast Road (2020)"), row.children.flatMap { c -> c.config[SemanticsProperties.Text].map { it.text } })
    }

    @Test fun favouriteAndMoveReorderListAndStayAfterRestart() {
        open(R.string.home_live, "Magyar", "1. M1")
        // Before any edit, the portal's order puts Duna above M1.
        assertTrue(top("2. Duna") < top("1. M1"))
        compose.onNodeWithText("2. Duna").requestFocus()
        // A long press on the centre key enters edit mode. A short press then toggles Duna's
        // favourite mark, id 102.
        key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
        waitFor(str(R.string.hint_edit))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntil(5_000) { vm.favorites == setOf("102") }
        key(KeyEvent.KEYCODE_PROG_BLUE)
        waitFor(str(R.string.hint_move))
        // One step down followed by centre drops Duna below M1, which the idle hint confirms.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(str(R.string.hint_idle))
        assertTrue(top("1. M1") < top("2. Duna"))
        // After the restart, the order, the favourite marker and the view model's favourites all
        // come back from storage.
        restart(R.string.home_live, "Magyar", "1. M1", "2. Duna")
        assertTrue(top("1. M1") < top("2. Duna"))
        compose.onNodeWithContentDescription(str(R.string.favorite_toggle)).assertExists()
        assertEquals(setOf("102"), vm.favorites)
    }

    @Test fun wishAddedBlankIgnoredThenLimit() {
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("device_code")] = "0A:0B:0C:0D:0E:0F" } }
        open(R.string.home_wishlist, "Old movie", "New series")
        // The blank entry must send nothing: only one POST reaches the wish endpoint, and that one
        // is for the third wish.
        type("  "); click(str(R.string.wish_add))
        type("Third wish"); click(str(R.string.wish_add))
        waitFor("Third wish")
        assertEquals(1, posts("/api/wish"))
        // With the stub's two wishes and the one just added, a fourth is refused with the limit
        // message and is not listed.
        type("Fourth wish"); click(str(R.string.wish_add))
        waitFor(str(R.string.wish_limit))
        compose.onNodeWithText("Fourth wish").assertDoesNotExist()
    }

    // A text field in a dialog never idles under Robolectric on a window wider than 320dp
    // (robolectric/robolectric#8460), so the PIN dialog runs on a narrow screen.
    @Config(qualifiers = "w320dp-h540dp-mdpi")
    @Test fun settingsStoreSizeDelayParentalLockAndLogout() {
        open(R.string.home_settings, str(R.string.settings_parental))
        click(str(R.string.size_3)); click(str(R.string.delay_3))
        // The choices are read from the stored settings, not from the screen. Both must read 3.
        compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { app.prefs.listSize.first() == 3 && app.prefs.liveDelay.first() == 3 } }
        // Before the lock, four live categories are loaded.
        compose.waitUntil(15_000) { vm.liveCategories.size == 4 }
        click(str(R.string.parental_enable))
        // A two-digit PIN gets the wrong-PIN message. The four-digit one is accepted and the
        // button switches to disable.
        type("12"); click(str(R.string.ok))
        waitFor(str(R.string.parental_wrong_pin))
        type("1234"); click(str(R.string.ok))
        waitFor(str(R.string.parental_disable))
        // With the lock on, one of the four categories is gone and channel 107 and movie 203 are
        // hidden.
        assertEquals(listOf("HU | Magyar", "Sport", "News"), vm.liveCategories.map { it.name })
        assertTrue(vm.channels.none { it.id == "107" } && vm.vodItems.none { it.id == "203" })
        click(str(R.string.settings_logout))
        waitFor(str(R.string.btn_login))
        // Logging out returns to the login screen and leaves no stored account.
        assertNull(runBlocking { app.prefs.account.first() })
    }
}
