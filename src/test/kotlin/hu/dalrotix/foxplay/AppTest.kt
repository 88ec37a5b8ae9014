package hu.dalrotix.foxplay

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.dataStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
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
        // A write left by the last test's view model finishes on the main thread, so keep it running.
        val clear = CoroutineScope(Dispatchers.IO).launch { app.dataStore.edit { it.clear() } }
        while (!clear.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The view models' factory keeps the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    // An activity left open keeps composing into the next test.
    @After fun stopStub() {
        scenarios.forEach { it.close() }
        stub.stop()
    }

    fun xc(user: String = "demo", pass: String = "secret") = Account("xc", stub.url(), user, pass)

    fun launch(account: Account? = xc(), portal: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking {
            if (portal) app.prefs.setPortal(stub.url())
            if (account != null) app.prefs.saveAccount(account)
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits for [cond] while Robolectric's SystemClock, which the app's and the players' scheduling
     *  runs on, follows real time (it stands still otherwise). */
    fun await(timeout: Long = 30_000, cond: () -> Boolean) {
        var last = System.nanoTime()
        compose.waitUntil(timeout) { System.nanoTime().let { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(it - last)); last = it }; cond() }
    }

    fun waitFor(text: String, timeout: Long = 30_000) = await(timeout) {
        compose.onAllNodes(hasText(text, substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitRequest(part: String, timeout: Long = 30_000) = await(timeout) { stub.requests().any { part in it } }
}
