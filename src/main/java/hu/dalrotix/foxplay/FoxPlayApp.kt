package hu.dalrotix.foxplay

import android.app.Application
import hu.dalrotix.foxplay.data.Prefs
import okhttp3.OkHttpClient

/** Az alkalmazás: egy közös beállítás-tár és egy közös HTTP-kliens. */
class FoxPlayApp : Application() {
    val prefs: Prefs by lazy { Prefs(this) }
    val http: OkHttpClient by lazy { OkHttpClient() }
}
