/*
 * Covers what the portal adds to the app: messages for this device and for everyone, an update
 * prompt that downloads and installs a package, a once-a-day expiry warning, and the portal's
 * channel order, logos and Hungarian titles. Tests set the stub's fields before launch, then wait
 * through AppTest's await, which moves Robolectric's clock with real time. nextPoll jumps the main
 * looper a minute ahead to bring the next message poll round, waits for that request, then lets
 * its answer land.
 */
package hu.dalrotix.foxplay

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 15-18: portal messages, app update, expiry warning and the portal's extras. */
class PortalTest : AppTest() {
    /**
     * This matches on a substring, so it finds the text inside a longer message.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ok() = compose.onNodeWithText(str(R.string.ok)).performClick()

    /**
     * Every request whose path contains /api/device/ counts as a poll.
     */
    private fun devicePolls() = stub.requests().count { it.contains("/api/device/") }

    /** Runs the app for a second more, so that answers on their way land. */
    private fun settle() {
        // This is a wall-clock second. The await loop advances the app's clock alongside it.
        val t = System.currentTimeMillis()
        await { System.currentTimeMillis() > t + 1_000 }
    }

    /** Lets the view model's minute-long message poll come round once more. */
    private fun nextPoll() {
        val before = devicePolls()
        // Jumping 61 s moves past the minute-long poll interval, so the poll becomes due at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        await { devicePolls() > before }
        settle()
    }

    @Test fun deviceMessageFirstAndDismissedOnesStayAway() {
        // Both kinds of message are waiting. The device message shows first and the general one is
        // held back.
        stub.devMsgId = "7"; stub.gMsgId = "3"
        launch()
        waitFor("Notice for this device")
        assertTrue(!shown("Maintenance"))
        ok()
        // The dismissed id is stored long before the next poll, a minute later.
        await { runBlocking { app.prefs.lastDevMsgId() } == "7" }
        // Once dismissed, the device message stays away, and the general one takes its turn on the
        // next poll.
        nextPoll()
        waitFor("Maintenance")
        assertTrue(!shown("Notice for this device"))
        ok()
        await { runBlocking { app.prefs.lastMsgId() } == "3" }
        nextPoll()
        // After both ids are stored as dismissed, a further poll brings neither back.
        assertTrue(!shown("Notice for this device") && !shown("Maintenance"))
    }

    @Test fun newerVersionDownloadsAndStartsInstall() {
        // The stub offers version code 2, which makes the app show the update prompt.
        stub.versionCode = 2
        launch()
        waitFor(str(R.string.update_message, "1.0"))
        compose.onNodeWithText(str(R.string.update_now)).performClick()
        // The install starts as an activity intent, which the shadow application records instead
        // of starting.
        await { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package is handed over as a FileProvider content address with read permission
        // granted, not as a file path.
        assertEquals("content://hu.dalrotix.foxplay.fileprovider/apk/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded file in the cache must be complete, with exactly this many bytes.
        assertEquals(16386L, File(app.cacheDir, "apk/update.apk").length())
        await { !shown(str(R.string.update_title)) }
    }

    @Test fun expiryWithinTwoDaysWarnsOncePerDay() {
        // The expiry is one day ahead in seconds, inside the two-day window. Date needs
        // milliseconds, hence the times 1000.
        val exp = System.currentTimeMillis() / 1000 + 86_400
        stub.expDate = exp
        val warning = str(R.string.expiry_warn_soon, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(exp * 1000)))
        // use closes the scenario, so the second launch below is a fresh start.
        launch().use {
            waitFor(warning)
            ok()
        }  // closed before the app starts again
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The day is stored in yyyy-MM-dd form with US digits, and it must equal today.
        assertEquals(today, runBlocking { app.prefs.expiryWarnDay() })
        val vm = viewModelOf(launch())
        waitFor(str(R.string.home_live))
        // Waiting for the expiry to load first means the warning's absence comes from the stored
        // day, not from missing data.
        await { vm.accountExpiry == exp }
        settle()
        assertTrue(!shown(warning))
    }

    @Test fun adminOrderLogoAndHungarianTitleFromPortal() {
        val vm = viewModelOf(launch())
        val ordered = listOf("★★ Magyar ★★", "HU: Duna", "HU: M1", "★★ Sport ★★", "Sport Arena",
            "##### SPORT #####", "World News", "XXX Adult Night")
        // The portal's order is applied: its headers become starred labels, the Duna channel comes
        // before M1, and the remaining channels follow.
        await { vm.channels.map { it.name } == ordered }
        waitFor(str(R.string.home_live))
        compose.onNodeWithText(str(R.string.home_live)).performClick()
        val duna = vm.channels.first { it.id == "102" }
        // Duna's logo comes from the portal's image path on the stub.
        await { vm.displayLogo(duna) == stub.url() + "/img/duna.png" }
        compose.onNodeWithText(str(R.string.home_movies)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("hid")
        await { compose.onAllNodesWithText("A hid").fetchSemanticsNodes().isNotEmpty() }
        // Searching "hid" makes the app ask the portal for the Hungarian title, with the cleaned
        // title, the year and the type. The space is encoded as +.
        assertTrue(stub.requests().any { "/api/title-hu?title=A+hid&year=1969&type=movie" in it })
        // The portal's Hungarian plot is returned for movie 201.
        assertEquals("Egy gatorrol szolo film.", vm.huPlotVod(vm.vodItems.first { it.id == "201" }))
    }
}
