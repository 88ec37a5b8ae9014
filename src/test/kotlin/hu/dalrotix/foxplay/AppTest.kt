package hu.dalrotix.foxplay

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.StubServer

/** Starts the stub servers and the app as its host does, with fresh settings for each test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: StubServer
    val app: FoxPlayApp get() = ApplicationProvider.getApplicationContext()

    @Before fun startStub() {
        stub = StubServer.start(0)
        // Portal messages and updates show only in the tests about them.
        stub.devMsgId = ""; stub.gMsgId = ""
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After fun stopStub() = stub.stop()

    fun xc(user: String = "demo", pass: String = "secret") = Account("xc", stub.url(), user, pass)

    fun launch(account: Account? = xc(), portal: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking {
            if (portal) app.prefs.setPortal(stub.url())
            if (account != null) app.prefs.saveAccount(account)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitRequest(part: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        stub.requests().any { part in it }
    }
}
