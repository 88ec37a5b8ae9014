package hu.dalrotix.foxplay

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import hu.dalrotix.foxplay.ui.AppViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 8-12: the players, opened from the home screen as a user does, against the stub. */
class PlayerTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val vm: AppViewModel
        get() = viewModelOf(scenario)

    /** Starts logged in, picks [tab] and, once [item] and [ready] show, clicks the row or poster [item]. */
    private fun open(tab: Int, item: String, vararg ready: String) {
        scenario = launch()
        waitFor(str(tab)); compose.onNodeWithText(str(tab)).performClick()
        (ready.toList() + item).forEach { waitFor(it) }
        compose.onNodeWithText(item, substring = true).performClick()
    }



    private fun key(code: Int) {
        scenario.onActivity { a -> a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        compose.waitForIdle()
    }

    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    /** The player of the PlayerView on screen (read only, to see how far playback got). */
    private fun player(): Player? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var p: Player? = null
        scenario.onActivity { p = find(it.window.decorView)?.player }
        return p
    }

    /** Waits until the movie or episode is loaded, seeks 15 s on with the remote's fast-forward key, then leaves. */
    private fun watchAndLeave() {
        await { (player()?.duration ?: 0) > 0 }
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        await(5_000) { (player()?.currentPosition ?: 0) >= 15_000 }
        back()
    }

    @Test fun liveOpensZapsOverHeadersFallsBackToTsAndFlipsBack() {
        open(R.string.home_live, "1. M1", "Magyar")   // the portal's order with its headers is in
        waitRequest("/live/demo/secret/101.m3u8")
        key(KeyEvent.KEYCODE_DPAD_UP)   // over the "Sport" header to Sport Arena, whose .m3u8 is 404
        waitRequest("/live/demo/secret/104.m3u8")
        waitRequest("/live/demo/secret/104.ts")
        val seen = stub.requests().size
        key(KeyEvent.KEYCODE_0)
        await { stub.requests().drop(seen).any { "/live/demo/secret/101." in it } }
    }

    @Test fun epgListsProgrammesAndReplaysArchivedOne() {
        // The first programme starts 2 hours before the current hour (read before and after, should the hour turn).
        fun start() = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date((System.currentTimeMillis() / 3_600_000 - 2) * 3_600_000))
        val starts = setOf(start())
        open(R.string.home_live, "1. M1")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)   // the overlay's icon row
        compose.onNodeWithContentDescription(str(R.string.ctl_epg)).performClick()
        waitFor("Híradó"); waitFor("Időjárás"); waitFor("Kesoi hirek")
        compose.onNodeWithText("Híradó").performClick()
        await {
            stub.requests().any { r -> "/streaming/timeshift.php?username=demo&password=secret&stream=101" in r &&
                (starts + start()).any { "&start=$it&duration=60" in r } }
        }
    }

    @Test fun movieDetailsPlayAndResume() {
        open(R.string.home_movies, "Fast Road (2020)")
        waitRequest("action=get_vod_info&vod_id=202")
        waitFor("Two drivers race across the desert."); waitFor("J. Doe"); waitFor("★ 6.4")
        compose.onNodeWithText(str(R.string.btn_play), substring = true).performClick()
        waitRequest("/movie/demo/secret/202.mkv")
        watchAndLeave()
        await(5_000) { (vm.watchPositions["v:202"]?.first ?: 0) >= 15_000 }
        val saved = vm.watchPositions.getValue("v:202").first
        compose.onNodeWithText(str(R.string.btn_play), substring = true).performClick()
        await(3_000) { (player()?.currentPosition ?: 0) >= saved }   // from the start it would take 15 s
    }

    @Test fun seriesSeasonsEpisodePlaysAndKeepsPosition() {
        open(R.string.home_series, "Linda")
        waitRequest("action=get_series_info&series_id=301")
        waitFor("1. évad"); waitFor("2. évad")
        assertEquals(2, compose.onAllNodesWithText("MP4").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("MKV").apply { assertEquals(2, fetchSemanticsNodes().size) }[0].performSemanticsAction(SemanticsActions.OnClick)
        waitRequest("/series/demo/secret/3021.mkv")
        watchAndLeave()
        await(5_000) { vm.watchPositions.keys.containsAll(listOf("e:3021", "s:301")) }
    }

    @Test fun radioListsStationsPlaysSwitchesAndPauses() {
        open(R.string.home_radios, "Jazz Lounge", "Radio One", "Retro Radio")
        waitRequest("/radio/2.mp3")
        waitFor("Trio B - Blue Night"); waitFor(str(R.string.radio_live))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        waitRequest("/radio/1.mp3"); waitFor("Artist A - First Song")
        waitFor(str(R.string.radio_live))
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(str(R.string.radio_paused))
    }
}
