/*
 * Hosts the Compose UI: on creation it sets FoxPlayTheme around AppRoot as the activity's whole
 * content.
 */
package hu.dalrotix.foxplay

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import hu.dalrotix.foxplay.ui.AppRoot
import hu.dalrotix.foxplay.ui.theme.FoxPlayTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FoxPlayTheme { AppRoot() } }
    }
}
