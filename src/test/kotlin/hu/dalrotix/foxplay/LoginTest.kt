/*
 * Exercises the three ways onto the home screen: XC credentials, an M3U playlist address and
 * pairing through a portal, all against the stub server. Each test starts with no stored account,
 * fills the login screen's fields by their labels, and checks both what appears and what was
 * stored. The top-level viewModelOf helper is shared with other tests to read the activity's
 * AppViewModel.
 */
package hu.dalrotix.foxplay

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.urlEnc
import hu.dalrotix.foxplay.ui.AppViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The view model that AppRoot uses in the scenario's activity. */
fun viewModelOf(s: ActivityScenario<MainActivity>): AppViewModel {
    // onActivity runs the block on the main thread before returning, so m is always assigned by
    // the return.
    lateinit var m: AppViewModel
    // With the activity as owner, the provider returns the same instance the activity's
    // composition uses.
    s.onActivity { m = ViewModelProvider(it)[AppViewModel::class.java] }
    return m
}

/** Jobs 2-4: logging in with XC credentials, an M3U playlist and portal pairing. */
class LoginTest : AppTest() {

    /**
     * The field is found by its label text, cleared and typed into.
     */
    private fun type(label: Int, text: String) = compose.onNodeWithText(str(label)).run {
        performTextClearance(); performTextInput(text)
    }

    /**
     * When an error is expected, this waits until its text shows. Otherwise the caller waits for
     * the next screen.
     */
    private fun login(error: Int? = null) {
        compose.onNodeWithText(str(R.string.btn_login)).performSemanticsAction(SemanticsActions.OnClick)
        if (error != null) waitFor(str(error))
    }

    /**
     * This reads the current stored account once, or null when none is saved.
     */
    private fun storedAccount() = runBlocking { app.prefs.account.first() }

    @Test fun xcWrongThenGoodCredentialsOpenHome() {
        // With no account stored, the app opens on the login screen.
        val vm = viewModelOf(launch(account = null))
        waitFor(str(R.string.btn_login))
        type(R.string.field_server, stub.url())
        type(R.string.field_username, "demo")
        type(R.string.field_password, "wrong")
        // The wrong password yields the auth error and stores nothing.
        login(R.string.login_error_auth)
        assertEquals(null, storedAccount())
        type(R.string.field_password, "secret")
        login()
        waitFor(str(R.string.home_live))
        // Channels arrive after the home screen shows, so the test waits for them before checking
        // the stored account.
        await { vm.channels.any { it.name == "HU: M1" } }
        // The stored account must equal xc()'s defaults: the stub's address with user demo and
        // password secret.
        assertEquals(xc(), storedAccount())
    }

    @Test fun m3uEmptyThenPlaylistGivesChannelsMoviesSeries() {
        // Without a portal no admin order reshapes the channel list.
        val vm = viewModelOf(launch(account = null, portal = false))
        waitFor(str(R.string.btn_login))
        compose.onNodeWithText(str(R.string.tab_m3u)).performClick()
        // A playlist with no entries is rejected with the M3U error.
        type(R.string.field_m3u, stub.url() + "/empty.m3u")
        login(R.string.login_error_m3u)
        val url = stub.url() + "/get.php?username=demo&password=secret&type=m3u_plus&output=ts"
        // The address is typed with spaces around it. The stored account holds it trimmed.
        type(R.string.field_m3u, " $url ")
        login()
        waitFor(str(R.string.home_live))
        await { vm.seriesItems.isNotEmpty() }
        assertEquals(Account("m3u", m3uUrl = url), storedAccount())
        // The playlist yields 7 channels, with movies and series in playlist order.
        assertEquals(7, vm.channels.size)
        assertEquals(listOf("HU: A hid (1969)", "Fast Road (2020)", "XXX Adult Movie"), vm.vodItems.map { it.name })
        assertEquals(listOf("HU: Linda", "Harbor Lights"), vm.seriesItems.map { it.name })
    }

    @Test fun pairedDeviceCodeStoresPortalAndLogsIn() {
        launch(account = null, portal = false)
        waitFor(str(R.string.btn_login))
        // The code is read from settings first, so the test knows what the pairing screen must
        // display.
        val code = runBlocking { app.prefs.deviceCode() }
        compose.onNodeWithText(str(R.string.tab_pair)).performClick()
        waitFor(code)
        type(R.string.pair_portal, stub.url() + "/")
        // The code is URL-encoded in the request path, so the wait matches the encoded form.
        waitRequest("/api/device/" + urlEnc(code))
        // Pairing on the stub after the app has started polling lets the next poll pick it up.
        stub.pair(code, "xc")
        waitFor(str(R.string.home_live), 30_000)
        assertEquals(stub.url(), runBlocking { app.prefs.portal.first() })
        assertEquals(xc(), storedAccount())
    }
}
