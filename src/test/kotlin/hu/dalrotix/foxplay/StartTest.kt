/*
 * Robolectric tests of app start: with no account, the "Stream" text is checked while the Compose
 * clock is held, then the login screen appears and is saved as a PNG; a default launch reaches the
 * home screen with no login button.
 */
package hu.dalrotix.foxplay

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test fun splashThenLoginWithoutAccount() {
        // Holding the clock keeps the first screen from advancing, so its text can be asserted
        // before the login screen replaces it.
        compose.mainClock.autoAdvance = false
        val scenario = launch(account = null)
        compose.onNodeWithText("Stream").assertExists()
        compose.mainClock.autoAdvance = true
        waitFor(str(R.string.btn_login))
        compose.onNodeWithText(str(R.string.tab_pair)).assertExists()
        // The screenshot that the README's start command saves.
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screenshots").mkdirs()
            File("target/screenshots/login.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun storedAccountOpensHome() {
        launch()
        waitFor(str(R.string.home_live))
        compose.onNodeWithText(str(R.string.btn_login)).assertDoesNotExist()
    }
}
