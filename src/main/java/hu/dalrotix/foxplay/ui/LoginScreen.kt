/*
 * Renders the TV login screen with three tabs. The first two tabs collect Xtream server
 * credentials or an M3U playlist address, check them over the network in a coroutine, and only
 * then hand an Account to the view model. The third tab shows a device code and polls a portal
 * until another device completes pairing. The tab index and typed text survive recreation through
 * rememberSaveable, and submit reads the current tab to pick its check. Every text field carries
 * tvFieldEscape, so the D-pad up/down keys hide the keyboard and leave the field.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.M3uSource
import hu.dalrotix.foxplay.data.XcSource
import hu.dalrotix.foxplay.data.httpGet
import hu.dalrotix.foxplay.data.urlEnc
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Bejelentkezés TV-re, tab-okkal: Xtream · M3U · Távirányító. */
@Composable
fun LoginScreen(vm: AppViewModel) {
    // Tab 0 and tab 1 each get their own form, and the when below sends any other value to the
    // pairing pane.
    var tab by rememberSaveable { mutableStateOf(0) }          // 0 XC · 1 M3U · 2 PAIR
    var server by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    var m3u by rememberSaveable { mutableStateOf("") }
    // busy and err use plain remember, so unlike the saveable fields above they are not restored
    // from saved instance state.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // stringResource is composable and cannot be called inside the coroutine, so the error texts
    // are resolved here during composition and captured by submit.
    val ERR_AUTH = stringResource(R.string.login_error_auth)
    val ERR_M3U = stringResource(R.string.login_error_m3u)

    /** Aszinkron hitelesítés; hiba esetén hibaszöveget állít. */
    fun submit() {
        // This guard backs up the disabled button: a second click that lands before recomposition
        // is ignored instead of starting a parallel check.
        if (busy) return
        err = null; busy = true
        scope.launch {
            try {
                // tab is read when the coroutine starts. Any value other than 0 takes the M3U
                // branch, but submit is only wired to the buttons on tabs 0 and 1.
                if (tab == 0) {
                    val src = XcSource(server, user, pass, vm.http)
                    // The account is saved only after checkAuth returns true. The password may be
                    // blank here, because the button only requires server and user.
                    if (src.checkAuth()) vm.saveAccount(Account("xc", server, user, pass))
                    else err = ERR_AUTH
                } else {
                    // The URL is trimmed once for the check and again for the saved account, so
                    // both use the same string.
                    val src = M3uSource(m3u.trim(), vm.http)
                    // A playlist counts as valid only if it yields at least one live channel. An
                    // empty list shows ERR_M3U, while a thrown error falls to the catch.
                    if (src.liveChannels().isNotEmpty()) vm.saveAccount(Account("m3u", m3uUrl = m3u.trim()))
                    else err = ERR_M3U
                }
            } catch (e: Exception) {
                // The exception message is shown as is. If it has no message, the class's simple
                // name is shown instead.
                err = e.message ?: e.javaClass.simpleName
            }
            // busy is cleared after both the success path and the caught failure, which re-enables
            // the button.
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🦊 " + stringResource(R.string.login_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(
            stringResource(R.string.login_subtitle),
            Modifier.padding(top = 4.dp, bottom = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Switching tabs does not clear err. The condition below only hides it on the pairing tab.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(tab == 0, { tab = 0 }, { Text(stringResource(R.string.tab_xc)) })
            FilterChip(tab == 1, { tab = 1 }, { Text(stringResource(R.string.tab_m3u)) })
            FilterChip(tab == 2, { tab = 2 }, { Text(stringResource(R.string.tab_pair)) })
        }
        Spacer(Modifier.height(20.dp))

        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        val nextOpts = KeyboardOptions(imeAction = ImeAction.Next)
        val doneOpts = KeyboardOptions(imeAction = ImeAction.Done)
        val nextActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
        val doneActions = KeyboardActions(onDone = { keyboard?.hide() })
        // One modifier instance is shared by every field on tabs 0 and 1: full width, vertical
        // spacing, and the D-pad escape.
        val fieldMod = Modifier.fillMaxWidth().padding(vertical = 6.dp).tvFieldEscape(focusManager, keyboard)

        when (tab) {
            0 -> Column(Modifier.width(520.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(server, { server = it }, fieldMod, label = { Text(stringResource(R.string.field_server)) }, singleLine = true, keyboardOptions = nextOpts, keyboardActions = nextActions)
                OutlinedTextField(user, { user = it }, fieldMod, label = { Text(stringResource(R.string.field_username)) }, singleLine = true, keyboardOptions = nextOpts, keyboardActions = nextActions)
                // Done on the last field only hides the keyboard. Logging in still requires
                // focusing and pressing the button.
                OutlinedTextField(pass, { pass = it }, fieldMod, label = { Text(stringResource(R.string.field_password)) }, singleLine = true, keyboardOptions = doneOpts, keyboardActions = doneActions)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && server.isNotBlank() && user.isNotBlank()
                ) { Text(stringResource(if (busy) R.string.btn_checking else R.string.btn_login)) }
            }
            1 -> Column(Modifier.width(520.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(m3u, { m3u = it }, fieldMod, label = { Text(stringResource(R.string.field_m3u)) }, singleLine = true,
                    keyboardOptions = doneOpts, keyboardActions = doneActions)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && m3u.isNotBlank()
                ) { Text(stringResource(if (busy) R.string.btn_checking else R.string.btn_login)) }
            }
            else -> PairingPane(vm)
        }

        // An error from the XC or M3U check stays visible while moving between those two tabs,
        // until the next submit resets it.
        if (err != null && tab != 2) {
            Text(err!!, Modifier.padding(top = 16.dp), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Távirányítós párosítás: eszközkód + portál-mező, háttérben poll-ol. */
@Composable
private fun PairingPane(vm: AppViewModel) {
    // The code uses remember while the portal text is saveable, so after recreation the code
    // starts empty and is loaded again.
    var code by remember { mutableStateOf("") }
    var portal by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(Unit) { code = vm.prefs.deviceCode() }
    // A tárolt portál-cím követése a mezőben.
    LaunchedEffect(Unit) { vm.prefs.portal.collect { portal = it } }

    // Háttér-poll /api/device/<code>-ra: párosítottkor menti a portált és beléptet.
    LaunchedEffect(code, portal) {
        // The effect restarts whenever code or portal changes, so every edit to the portal field
        // cancels the running loop and starts a new one. Nothing is polled until the code has
        // loaded and a portal is entered.
        if (code.isEmpty() || portal.isBlank()) return@LaunchedEffect
        // Surrounding spaces and any trailing slashes are removed, so appending the path yields
        // exactly one slash.
        val base = portal.trim().trimEnd('/')
        while (isActive) {
            try {
                // The code and the hardware id are URL-encoded, one as a path segment and one as a
                // query parameter.
                val r = httpGet(vm.http, "$base/api/device/${urlEnc(code)}?hw=${urlEnc(vm.hwId)}")
                val j = JSONObject(r)
                // optBoolean treats a missing key as false, so an unpaired reply keeps the loop
                // going. A body that is not JSON throws and lands in the catch.
                if (j.optBoolean("paired")) {
                    // The normalised base, not the raw field text, is stored as the portal.
                    vm.prefs.setPortal(base)
                    when (j.optString("mode")) {
                        "xc" -> vm.saveAccount(Account("xc", j.optString("server"), j.optString("username"), j.optString("password")))
                        "m3u" -> vm.saveAccount(Account("m3u", m3uUrl = j.optString("m3u_url")))
                    }
                    // Polling stops once paired, even when mode matched neither branch and no
                    // account was saved.
                    return@LaunchedEffect
                }
            } catch (_: Exception) {
                // hálózat-hiba: szótlan, újra próbálja
            }
            // The 5-second pause follows both network failures and unpaired replies. isActive ends
            // the loop once the effect is cancelled.
            delay(5000)
        }
    }

    Column(Modifier.width(560.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.pair_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        // An ellipsis stands in until deviceCode has returned.
        Text(
            code.ifEmpty { "…" },
            Modifier.padding(vertical = 18.dp),
            fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            color = MaterialTheme.colorScheme.primary
        )
        Text(stringResource(R.string.pair_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
            Text(stringResource(R.string.pair_waiting), Modifier.padding(start = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(24.dp))
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        // Typing here changes portal, which restarts the polling effect above with the new
        // address.
        OutlinedTextField(
            portal, { portal = it },
            label = { Text(stringResource(R.string.pair_portal)) },
            placeholder = { Text(stringResource(R.string.field_portal_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().tvFieldEscape(focusManager, keyboard),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { keyboard?.hide() })
        )
    }
}

/** TV-s mezőszerkesztés: DOWN/UP elrejti az IME-t és a szomszédba viszi a fókuszt. */
private fun Modifier.tvFieldEscape(
    foc: FocusManager,
    kb: SoftwareKeyboardController?
): Modifier = onPreviewKeyEvent { ev ->
        // Csak keyDown-ra reagál.
        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Returning true consumes the key before the text field sees it. Every other key returns
        // false and reaches the field normally.
        when (ev.key) {
            Key.DirectionDown -> { kb?.hide(); foc.moveFocus(FocusDirection.Down); true }
            Key.DirectionUp -> { kb?.hide(); foc.moveFocus(FocusDirection.Up); true }
            else -> false
        }
    }
