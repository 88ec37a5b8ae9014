package hu.dalrotix.foxplay.data

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** GET a szöveges válaszért; nem 2xx válasz esetén IOException. */
suspend fun httpGet(client: OkHttpClient, url: String): String = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url).header("User-Agent", "FoxPlay/1.0").build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        resp.body?.string().orEmpty()
    }
}

fun urlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** "host:port/" → "http://host:port": séma nélkül http, záró perjelek nélkül. */
fun normalizeServer(raw: String): String {
    val t = raw.trim().trimEnd('/')
    return if (t.contains("://")) t else "http://$t"
}
