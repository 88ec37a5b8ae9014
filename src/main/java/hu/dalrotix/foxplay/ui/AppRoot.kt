/*
 * Root Compose UI: it holds a splash until a minimum time has passed and the account has loaded,
 * shows login while there is no account, and otherwise draws the screen at the top of a remembered
 * navigation stack. Dialogs for subscription expiry, an app update and a user message are composed
 * before the screen, so any of them overlays whichever screen is chosen. Screens change only
 * through callbacks that push onto or pop the stack, with HtmlText rendering the HTML message body
 * through a classic TextView.
 */
package hu.dalrotix.foxplay.ui

import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import hu.dalrotix.foxplay.R

/**
 * The factory builds the TextView once, while update runs again on each recomposition, so color
 * and text follow theme or content changes; newlines become <br> because HTML parsing would
 * otherwise collapse them into spaces.
 */
@Composable
fun HtmlText(html: String) {
    // Read in composable scope because the update lambda cannot read MaterialTheme; capturing it
    // makes a theme change rerun update.
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                // TextView.setTextSize without a unit takes sp, so this is 15sp.
                textSize = 15f
                // No extra spacing added, line height multiplied by 1.25.
                setLineSpacing(0f, 1.25f)
            }
        },
        update = { tv ->
            tv.setTextColor(onSurfaceVariant.toArgb())
            tv.text = HtmlCompat.fromHtml(
                html.replace("\n", "<br>"),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
    )
}

@Composable
fun AppRoot(model: AppViewModel = viewModel()) {
    // Splash gate: hold the splash until both a minimum duration AND the
    // account-store read have completed.
    var splashDone by remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once when AppRoot enters composition and is not restarted
    // by recomposition.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(1400)
        splashDone = true
    }
    // Both must hold; if the account loads after 300 ms, the splash still stays until 1400 ms, and
    // a slow load keeps it past that.
    if (!splashDone || !model.accountLoaded) {
        SplashScreen()
        return
    }
    if (model.account == null) {
        LoginScreen(model)
        return
    }

    // Subscription running out: warn up to 2 days before the account's expiry
    // (epoch seconds) — once per local day so it doesn't nag.
    var expiryWarning by remember { mutableStateOf<Long?>(null) }
    // Keyed on the expiry, so a changed expiry rechecks the warning.
    LaunchedEffect(model.accountExpiry) {
        val exp = model.accountExpiry
        // A non-positive expiry is treated as no expiry.
        if (exp <= 0) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // Two days is 172,800,000 ms; an expiry one day ahead gives 86,400,000 and goes on, while
        // an already passed expiry gives a negative gap and also warns.
        if (exp * 1000 - now > 2 * 24 * 3600 * 1000L) return@LaunchedEffect
        // The US locale keeps the stored day key independent of the user's locale.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date(now))
        // The day is saved before the dialog shows, so a later launch that same day finds a match
        // and stays silent.
        if (model.prefs.expiryWarnDay() != today) {
            model.prefs.setExpiryWarnDay(today)
            expiryWarning = exp
        }
    }
    expiryWarning?.let { exp ->
        val df = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val dateStr = df.format(java.util.Date(exp * 1000))
        // Rechecked on each recomposition, so the wording can switch from soon to expired while
        // shown.
        val expired = exp * 1000 < System.currentTimeMillis()
        AlertDialog(
            onDismissRequest = { expiryWarning = null },
            confirmButton = { TextButton(onClick = { expiryWarning = null }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.expiry_warn_title)) },
            text = {
                Text(
                    stringResource(
                        if (expired) R.string.expiry_warn_expired else R.string.expiry_warn_soon,
                        dateStr,
                    )
                )
            }
        )
    }

    // Update prompt — must overlay any screen, so render it alongside the
    // chosen screen below.
    model.updateVersion?.let { ver ->
        val downloading = model.updateProgress != null
        // While a download runs, outside taps, back and both buttons do nothing, so the prompt
        // stays until the view model clears it.
        AlertDialog(
            onDismissRequest = { if (!downloading) model.dismissUpdate() },
            confirmButton = {
                TextButton(
                    onClick = { model.startAppUpdate() },
                    enabled = !downloading,
                ) {
                    Text(
                        stringResource(
                            if (downloading) R.string.update_downloading else R.string.update_now
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { model.dismissUpdate() }, enabled = !downloading) {
                    Text(stringResource(R.string.update_later))
                }
            },
            title = { Text(stringResource(R.string.update_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.update_message, ver))
                    // The indicator takes a fraction from 0 to 1.
                    val p = model.updateProgress
                    if (p != null) {
                        Spacer(Modifier.height(14.dp))
                        // Reflect the real download percentage.
                        LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        )
    }

    // Message dialog.
    model.userMessage?.let { (_, title, text) ->
        AlertDialog(
            onDismissRequest = { model.dismissUserMessage() },
            confirmButton = { TextButton(onClick = { model.dismissUserMessage() }) { Text(stringResource(R.string.ok)) } },
            title = { Text(title.ifBlank { stringResource(R.string.msg_title) }) },
            // The message is HTML; render it formatted rather than as tags.
            text = { HtmlText(text) }
        )
    }

    // Screen stack: Home / LivePlayer / VodPlayer / VodDetail / RadioPlayer /
    // SeriesDetail. Home is the implicit root when the stack is empty.
    val stack = remember { mutableStateListOf<Screen>() }
    // Only reached with a non-empty stack: back is disabled on an empty stack, and every screen
    // with onBack is itself a stack entry; removeAt on an empty list would throw.
    val pop: () -> Unit = { stack.removeAt(stack.lastIndex) }
    // System back pops one level; disabled when the stack is empty so Home
    // keeps its default backgrounding.
    androidx.activity.compose.BackHandler(enabled = stack.isNotEmpty()) { pop() }

    // An empty stack shows Home.
    when (val s = stack.lastOrNull() ?: Screen.Home) {
        is Screen.LivePlayer -> LivePlayerScreen(
            model = model,
            screen = s,
            onBack = pop,
            // Zap pushes the next screen onto the stack.
            onZap = { next -> stack.add(next) },
        )
        is Screen.VodPlayer -> VodPlayerScreen(model, s, pop)
        is Screen.VodDetail -> VodDetailScreen(
            model = model,
            item = s.item,
            onPlay = { url, title ->
                stack.add(Screen.VodPlayer(url, title, "v:${s.item.id}"))
            },
            onBack = pop,
        )
        is Screen.RadioPlayer -> RadioPlayerScreen(model, s, pop)
        is Screen.SeriesDetail -> SeriesDetailScreen(
            model = model,
            series = s.series,
            onPlay = { url, title, epId ->
                // Episode plays are keyed e:<epId>, grouped under s:<seriesId>.
                stack.add(Screen.VodPlayer(url, title, "e:$epId", "s:${s.series.id}"))
            },
            onBack = pop,
        )
        is Screen.Home -> HomeScreen(
            model = model,
            onOpen = { nav -> stack.add(nav) },
        )
    }
}
