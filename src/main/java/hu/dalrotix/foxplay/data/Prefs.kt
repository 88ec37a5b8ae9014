package hu.dalrotix.foxplay.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Persistent settings. */
class Prefs(private val context: Context) {

    val account: Flow<Account?> = PrefsAccountFlow(context.dataStore.data).distinctUntilChanged()

    val favorites: Flow<Set<String>> = context.dataStore.data.map { it[K.FAVORITES] ?: emptySet() }.distinctUntilChanged()

    /**
     * Ids are comma-joined, so an id containing a comma will split into separate ids when read
     * back.
     */
    suspend fun saveChannelOrder(ids: List<String>) { context.dataStore.edit { it[K.CHANNEL_ORDER] = ids.joinToString(",") } }

    /** Free-text portal URL; a blank value clears it. */
    val portal: Flow<String> = PrefsPortalFlow(context.dataStore.data).distinctUntilChanged()

    /** Recently played channels, most recent first (capped to 30). */
    val recents: Flow<List<String>> = context.dataStore.data.map { p -> p[K.RECENTS]?.split(",")?.filter { it.isNotEmpty() } ?: emptyList() }.distinctUntilChanged()

    /** User-defined channel order as a list of channel ids. */
    val channelOrder: Flow<List<String>> = context.dataStore.data.map { p -> p[K.CHANNEL_ORDER]?.split(",")?.filter { it.isNotEmpty() } ?: emptyList() }.distinctUntilChanged()

    /** Delete all local credentials and act as logged out. */
    suspend fun clearAccount() { context.dataStore.edit { it.clearAccount() } }
    /**
     * Every credential key is cleared before writing, so fields from a previous mode never linger.
     * An unrecognised mode stores only MODE, and the account flow then emits null.
     */
    suspend fun saveAccount(a: Account) { context.dataStore.edit { it.saveAccount(a) } }
    /**
     * Moves the id to the front, removes its older occurrence and keeps at most 30. Recording "b"
     * over "a,b,c" gives "b,a,c".
     */
    suspend fun recordRecent(id: String) { context.dataStore.edit { p -> val cur = p[K.RECENTS]?.split(",")?.filter { it.isNotEmpty() && it != id } ?: emptyList(); p[K.RECENTS] = (listOf(id) + cur).take(30).joinToString(",") } }

    /** Live delay preference. */
    val liveDelay: Flow<Int> = LiveDelayFlow(context.dataStore.data).distinctUntilChanged()

    suspend fun setLiveDelay(v: Int) { context.dataStore.edit { it[K.LIVE_DELAY] = v.toString() } }

    /** Channel ids with the TS preference switched on. */
    val tsPrefChannels: Flow<Set<String>> = context.dataStore.data.map { store -> store[K.TS_PREF] ?: emptySet() }.distinctUntilChanged()

    suspend fun setTsPref(id: String, on: Boolean) { context.dataStore.edit { store -> val cur = store[K.TS_PREF] ?: emptySet(); store[K.TS_PREF] = if (on) cur + id else cur - id } }

    /** List element size step (1-4). */
    val listSize: Flow<Int> = ListSizeFlow(context.dataStore.data).distinctUntilChanged()

    /**
     * Clamped on both write and read, so 7 is stored as "4".
     */
    suspend fun setListSize(v: Int) { context.dataStore.edit { it.setListSize(v) } }

    /** Persisted admin order, kept verbatim. */
    suspend fun adminOrderRaw(): String = context.dataStore.data.first()[K.ADMIN_ORDER] ?: ""

    /** Stores the admin order JSON as-is. */
    suspend fun saveAdminOrder(json: String) { context.dataStore.edit { it[K.ADMIN_ORDER] = json } }

    /** Formátum: kulcs → Triple(positionMs, durationMs, updatedAt), JSON-ben tárolva. */
    val watchPositions: Flow<Map<String, Triple<Long, Long, Long>>> = PrefsWatchPosFlow(context.dataStore.data).distinctUntilChanged()

    /** Szülői zár · flag + PIN. A PIN plain-textben tárolódik. */
    val parentalOn: Flow<Boolean> = context.dataStore.data.map { it[K.PARENTAL_ON] == "1" }.distinctUntilChanged()

    /**
     * Only "1" reads as on; a missing or other value reads as off.
     */
    suspend fun setParentalOn(on: Boolean) { context.dataStore.edit { it[K.PARENTAL_ON] = if (on) "1" else "0" } }

    suspend fun parentalPin(): String = context.dataStore.data.first()[K.PARENTAL_PIN] ?: ""

    suspend fun setParentalPin(pin: String) { context.dataStore.edit { it[K.PARENTAL_PIN] = pin } }

    suspend fun toggleFavorite(id: String) { context.dataStore.edit { p -> val cur = p[K.FAVORITES] ?: emptySet(); p[K.FAVORITES] = if (id in cur) cur - id else cur + id } }

    /**
     * A blank URL removes the key so the portal flow emits null.
     */
    suspend fun setPortal(url: String) { context.dataStore.edit { p -> if (url.isBlank()) p.remove(K.PORTAL) else p[K.PORTAL] = url } }

    /** Last-seen message id. */
    suspend fun lastMsgId(): String = context.dataStore.data.first()[K.LAST_MSG_ID] ?: ""

    suspend fun setLastMsgId(id: String) { context.dataStore.edit { it[K.LAST_MSG_ID] = id } }

    /** Last seen developer-message id, kept under its own key. */
    suspend fun lastDevMsgId(): String = context.dataStore.data.first()[K.LAST_DEV_MSG_ID] ?: ""

    suspend fun setLastDevMsgId(id: String) { context.dataStore.edit { it[K.LAST_DEV_MSG_ID] = id } }

    /** Stable per-install device code · 12 hex chars grouped as "AB:CD:EF:12:34:56". Generated once, then persisted. */
    suspend fun deviceCode(): String {
        // A stored empty string counts as absent, so a new code is generated.
        context.dataStore.data.first()[K.DEVICE_CODE]?.takeIf { it.isNotEmpty() }?.let { return it }
        val bytes = ByteArray(6)
        SecureRandom().nextBytes(bytes)
        // Six random bytes, each formatted as two uppercase hex digits, give 17 characters such as
        // "0A:FF:3C:00:7B:91".
        val code = bytes.joinToString(":") { "%02X".format(it) }
        context.dataStore.edit { it[K.DEVICE_CODE] = code }
        return code
    }

    /** Last day the pre-expiry warning was already shown. */
    suspend fun expiryWarnDay(): String = context.dataStore.data.first()[K.EXPIRY_WARN_DAY] ?: ""

    suspend fun setExpiryWarnDay(day: String) { context.dataStore.edit { it[K.EXPIRY_WARN_DAY] = day } }

    suspend fun saveWatchPos(key: String, posMs: Long, durMs: Long) {
        // Nothing is written when the duration is zero or negative, so any earlier entry for this
        // key stays as it was.
        if (durMs <= 0) return // no duration → nothing to resume to
        context.dataStore.edit { it.saveWatchPos(key, posMs, durMs) }
    }

    /**
     * These strings are the stored key names. Renaming one orphans the values already saved under
     * it.
     */
    internal object K {
        val MODE = stringPreferencesKey("mode")
        val SERVER = stringPreferencesKey("server")
        val USER = stringPreferencesKey("username")
        val PASS = stringPreferencesKey("password")
        val M3U = stringPreferencesKey("m3u_url")
        val FAVORITES = stringSetPreferencesKey("favorites")
        val RECENTS = stringPreferencesKey("recent_channels")
        val CHANNEL_ORDER = stringPreferencesKey("channel_order")
        val DEVICE_CODE = stringPreferencesKey("device_code")
        val EXPIRY_WARN_DAY = stringPreferencesKey("expiry_warn_day")
        val PORTAL = stringPreferencesKey("portal_url")
        val WATCH_POS = stringPreferencesKey("watch_positions")
        val LAST_MSG_ID = stringPreferencesKey("last_msg_id")
        val LAST_DEV_MSG_ID = stringPreferencesKey("last_dev_msg_id")
        val PARENTAL_ON = stringPreferencesKey("parental_on")
        val PARENTAL_PIN = stringPreferencesKey("parental_pin")
        val ADMIN_ORDER = stringPreferencesKey("admin_channel_order")
        val LIST_SIZE = stringPreferencesKey("list_size")
        val TS_PREF = stringSetPreferencesKey("ts_pref_channels")
        val LIVE_DELAY = stringPreferencesKey("live_delay")
    }
}
