/*
 * Checks the rules under the app's screens without any activity or stub server: name filters and
 * labels, channel ordering in AppViewModel and applyChannelOrder, M3U and XC parsing, the
 * catalogue's disk cache and the stored settings. The sources get an OkHttp client whose
 * interceptor answers every call itself and records the URLs, so the tests can check both the
 * parsed result and how many requests were made. The view model is built directly on the test
 * Application, and its scope is cancelled before the test ends.
 */
package hu.dalrotix.foxplay

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.AccountInfo
import hu.dalrotix.foxplay.data.CatalogCache
import hu.dalrotix.foxplay.data.Category
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.Episode
import hu.dalrotix.foxplay.data.M3uSource
import hu.dalrotix.foxplay.data.Prefs
import hu.dalrotix.foxplay.data.SeriesItem
import hu.dalrotix.foxplay.data.VodItem
import hu.dalrotix.foxplay.data.XcSource
import hu.dalrotix.foxplay.data.dataStore
import hu.dalrotix.foxplay.ui.AppViewModel
import hu.dalrotix.foxplay.ui.applyChannelOrder
import hu.dalrotix.foxplay.ui.cleanTitleForSearch
import hu.dalrotix.foxplay.ui.displayChannelName
import hu.dalrotix.foxplay.ui.isAdultName
import hu.dalrotix.foxplay.ui.isCountrySeparator
import hu.dalrotix.foxplay.ui.isJunkName
import hu.dalrotix.foxplay.ui.orderKey
import hu.dalrotix.foxplay.ui.prettifyName
import hu.dalrotix.foxplay.ui.sectionDisplayLabel
import hu.dalrotix.foxplay.ui.separatorLabel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: names, channel order, the sources' parsing, the cache and the stored settings. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app: FoxPlayApp get() = ApplicationProvider.getApplicationContext()

    /** A client that answers every request with body(url) and records the urls asked for. */
    private class Fake(val body: (String) -> String) {
        // URLs are recorded in call order, which lets tests count fetches and check the exact
        // query.
        val urls = mutableListOf<String>()
        val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.toString().also { urls += it }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body(url).toResponseBody()).build()
        }.build()
    }

    /**
     * Only id, name, category and number vary. The stream URL is "u" plus the id, and the other
     * text fields are empty.
     */
    private fun ch(id: String, name: String, cat: String, num: Int) = Channel(id, name, "", cat, "u$id", "", num)

    @Test fun channelNamesFiltersAndSeparators() {
        // Empty, blank and symbol-only names are junk. A single letter, accented letter or digit
        // is enough to keep a name.
        for (n in listOf("", "  ", "---", "★★", "_|_")) assertTrue(n, isJunkName(n))
        for (n in listOf("M1", "Ő", "2")) assertFalse(n, isJunkName(n))
        // Separator labels lose the decoration on both sides. A bare run, a single # before a
        // word, or plain text gives null.
        assertEquals("SPORT", separatorLabel(" ##### SPORT ##### "))
        assertEquals("HU | Magyar", separatorLabel("== HU | Magyar =="))
        assertEquals("Magyar", separatorLabel("★★ Magyar ★★"))
        assertEquals(null, separatorLabel("#####"))
        assertEquals(null, separatorLabel("# News"))
        assertEquals(null, separatorLabel("Sport Arena"))
        // Only the country banner counts as a country separator. A topic banner like SPORT and a
        // plain name do not.
        assertTrue(isCountrySeparator("=== HUNGARY ==="))
        assertFalse(isCountrySeparator("##### SPORT #####"))
        assertFalse(isCountrySeparator("Magyar TV"))
        // The four country prefix forms are stripped, while a trailing quality tag such as HD
        // stays.
        assertEquals(listOf("M1", "Duna", "BBC", "RTL", "M1 HD", "Sport Arena"),
            listOf("HU: M1", "|HU| Duna", "[UK] BBC", "HU - RTL", "M1 HD", "Sport Arena").map(::displayChannelName))
        // Order keys drop the country prefix and punctuation, lower-case the name and collapse
        // spaces, but keep accents.
        assertEquals(listOf("duna", "rtl klub", "dúna tv"), listOf("HU: Duna", "RTL+ Klub!", "Dúna  TV").map(::orderKey))
        assertTrue(isAdultName("XXX Adult Night") && isAdultName("Felnőtt") && isAdultName("18+ Club"))
        // Sussex and Essex contain "sex" yet are not adult, so matching is not a plain substring
        // test.
        assertFalse(isAdultName("Sussex News") || isAdultName("Essex"))
        assertEquals("Sports", sectionDisplayLabel("Sports"))
        val locale = Locale.getDefault()
        // The default locale is global to the JVM, so it is restored in finally even when the
        // assert fails.
        try {
            Locale.setDefault(Locale("hu"))
            // Under Hungarian, known section names are translated whatever their case or spacing.
            // Unknown ones pass through.
            assertEquals(listOf("Sport", "Hírek", "Foo"), listOf("SPORTS", " news", "Foo").map(::sectionDisplayLabel))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test fun titlesForSearchAndDisplay() {
        // The result is the title and year. A year in brackets or after a dash is taken out,
        // prefixes and quality tags are dropped, and the year is empty when none is found.
        assertEquals("A hid" to "1969", cleanTitleForSearch("HU: A hid (1969)"))
        assertEquals("Fast Road" to "2020", cleanTitleForSearch("Fast Road - 2020 FHD"))
        assertEquals("Movie" to "", cleanTitleForSearch("[HU] Movie [Extended] 4K"))
        assertEquals("Linda" to "", cleanTitleForSearch("HU | Linda"))
        // Dotted names become spaced and capitalised, but short dotted words and initials are left
        // as written.
        assertEquals("The Big Movie 2020", prettifyName(" the.big..movie.2020 "))
        assertEquals("a.b.c", prettifyName("a.b.c"))
        assertEquals("Mr. A. B. Smith", prettifyName("Mr. A. B. Smith"))
    }

    @Test fun adminAndUserChannelOrder() {
        val vm = AppViewModel(app)
        // Its start-up work waits on the main looper; it ends with the scope, before the next test
        // (a settings write left waiting there would hold up every later one).
        try {
            // Valid JSON parses and returns true. Text that is not JSON returns false.
            assertTrue(vm.parseAdminOrder("""{"names":["## Magyar","duna","HU: M1","## Sport","Arena"],"hidden":["TEST PATTERN"]}"""))
            assertFalse(vm.parseAdminOrder("not json"))
            // Category "***" is dropped, along with its Shop channel, so only categories 1 and 2
            // remain.
            vm.setLive(
                listOf(Category("1", "HU | Magyar"), Category("2", "Sport"), Category("9", "***")),
                listOf(ch("1", "HU: M1", "1", 1), ch("2", "HU: Duna", "1", 2), ch("3", "=== MAGYAR ===", "1", 3),
                    ch("4", "##### SPORT #####", "2", 4), ch("5", "UK: Arena", "2", 5), ch("6", "Test Pattern", "2", 6),
                    ch("7", "|HU| Duna", "2", 7), ch("8", "---", "2", 8), ch("9", "Shop", "9", 9), ch("10", "Other", "2", 10)),
            )
            assertEquals(listOf("1", "2"), vm.liveCategories.map { it.id })
            // Each "##" entry becomes a starred header. "duna" pulls in both Duna channels by
            // order key, and Arena matches "UK: Arena". Unlisted channels follow in their old
            // order. The hidden test pattern, the "---" name and the country banner are gone.
            assertEquals(listOf("★★ Magyar ★★", "HU: Duna", "|HU| Duna", "HU: M1", "★★ Sport ★★", "UK: Arena", "##### SPORT #####", "Other"),
                vm.channels.map { it.name })
            // The two headers take categories 1 and 2, those of HU: Duna and UK: Arena right after
            // them.
            assertEquals(listOf("1", "2"), vm.channels.filter { it.name.startsWith("★") }.map { it.categoryId })
        } finally {
            vm.viewModelScope.cancel()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val plain = listOf(ch("a", "A", "1", 1), ch("b", "B", "1", 2), ch("c", "C", "1", 3), ch("d", "D", "1", 4))
        // Listed ids come first in list order. An unknown id is skipped and the rest keep their
        // order.
        assertEquals(listOf("c", "a", "b", "d"), applyChannelOrder(plain, listOf("c", "gone", "a")).map { it.id })
        // An empty order returns the list unchanged.
        assertEquals(plain, applyChannelOrder(plain, emptyList()))
    }

    @Test fun m3uSplitsChannelsMoviesAndSeries() = runBlocking {
        val playlist = """
            #EXTM3U
            #EXTINF:-1 tvg-id="m1.hu" tvg-logo="http://h/m1.png" group-title="HU | Magyar",HU: M1
            http://h/live/u/p/1.ts
            #EXTINF:-1 group-title="",1234567!!News
            http://h/live/u/p/2.m3u8
            http://h/stray.ts
            #EXTINF:-1 group-title="Movies",Film (2020)
            http://h/movie/u/p/10.mkv
            #EXTINF:-1 tvg-logo="http://h/show.png" group-title="Shows",My Show S02E05
            http://h/series/u/p/21.mp4?t=1
            #EXTINF:-1 group-title="Shows",My Show - S01E02
            http://h/series/u/p/20.avi
            #EXTINF:-1 group-title="Shows",Special
            http://h/series/u/p/30.mp4
        """.trimIndent()
        val fake = Fake { playlist }
        val src = M3uSource("http://h/list.m3u", fake.client)
        // The stray URL without an EXTINF line is skipped. The leading digits and marks are cut
        // from "News", and an empty group becomes "—".
        assertEquals(listOf(Channel("m3u_1", "HU: M1", "http://h/m1.png", "HU | Magyar", "http://h/live/u/p/1.ts", "m1.hu", 1),
            Channel("m3u_2", "News", "", "—", "http://h/live/u/p/2.m3u8", "", 2)), src.liveChannels())
        assertEquals(listOf("HU | Magyar", "—"), src.liveCategories().map { it.name })
        // The movie's extension is taken from its URL path.
        val movie = VodItem("m3u_v3", "Film (2020)", "", "Movies", "mkv")
        assertEquals(listOf(movie), src.vodItems())
        assertEquals("http://h/movie/u/p/10.mkv", src.vodUrl(movie))
        // Both SxxEyy entries form one series, My Show, with the logo of its first entry. Special,
        // having no episode code, becomes a series of its own.
        assertEquals(listOf(SeriesItem("m3u_sr0", "My Show", "http://h/show.png", "Shows"), SeriesItem("m3u_sr1", "Special", "", "Shows")),
            src.seriesItems())
        assertEquals(listOf("Shows"), src.seriesCategories().map { it.name })
        val seasons = src.seriesEpisodes("m3u_sr0")
        // Seasons come out sorted, though season 2 comes first in the playlist.
        assertEquals(listOf(1, 2), seasons.map { it.first })
        assertEquals(listOf(Episode("m3u_e7", "My Show - S01E02", 1, 2, "avi")), seasons[0].second)
        assertEquals(Episode("m3u_e8", "My Show S02E05", 2, 5, "mp4"), seasons[1].second.single())
        // The episode URL keeps its query string, while its extension comes from the path alone.
        assertEquals("http://h/series/u/p/21.mp4?t=1", src.episodeUrl(seasons[1].second.single()))
        // An entry without an episode code becomes episode 1 of season 1.
        assertEquals(listOf(1), src.seriesEpisodes("m3u_sr1").single().second.map { it.num })
        // All these calls share one download of the playlist.
        assertEquals(1, fake.urls.size)
    }

    @Test fun xcAuthAndUserInfoVariants() = runBlocking {
        // auth is accepted as a number, a boolean or a quoted string, in any letter case.
        val authOk = mapOf("1" to true, "true" to true, "\"1\"" to true, "\"TRUE\"" to true, "0" to false, "\"0\"" to false, "false" to false)
        for ((auth, ok) in authOk) {
            val src = XcSource("h", "u", "p", Fake { """{"user_info":{"auth":$auth}}""" }.client)
            assertEquals(auth, ok, src.checkAuth())
        }
        // A reply with no user_info fails the check.
        assertFalse(XcSource("h", "u", "p", Fake { "{}" }.client).checkAuth())
        val fake = Fake {
            """{"user_info":{"username":"","status":"Active","exp_date":"1700000000","max_connections":2,"is_trial":"1","created_at":1600000000}}"""
        }
        val src = XcSource(" host:8080/ ", "u s", "p&w", fake.client)
        // String numbers are parsed, a trial flag of "1" means true, and an empty username falls
        // back to the configured one.
        assertEquals(AccountInfo("u s", "Active", 1700000000L, 2, true, 1600000000L), src.accountInfo())
        assertEquals("http://host:8080/player_api.php?username=u+s&password=p%26w", fake.urls.single())
        val bare = XcSource("https://h", "u", "p", Fake { """{"user_info":{"username":"x","exp_date":null,"is_trial":0}}""" }.client)
        // An https host stays as given. A null expiry and missing fields become empty, 0 or false.
        assertEquals(AccountInfo("x", "", 0L, 0, false, 0L), bare.accountInfo())
        assertEquals(0L, bare.accountExpiry())
    }

    @Test fun catalogCacheRoundTrip() = runBlocking {
        val cache = CatalogCache(app)
        val cats = listOf(Category("1", "HU | Magyar \"é\""))
        val chs = listOf(Channel("101", "HU: M1", "http://l/1.png", "1", "http://s/1.m3u8", "m1.hu", 1, true),
            Channel("102", "Duna", "", "1", "http://s/2.m3u8", "", 2))
        val vod = listOf(VodItem("201", "A hid", "", "1", "mkv", 1_700_000_000L))
        val series = listOf(SeriesItem("301", "Linda", "http://c", "1", "Plot\nline", 5L))
        cache.saveLive(cats, chs); cache.saveVod(cats, vod); cache.saveSeries(cats, series)
        // A second instance must read from disk, not memory. Quotes, accents and newlines survive
        // the round trip.
        val fresh = CatalogCache(app)
        assertEquals(cats to chs, fresh.loadLive())
        assertEquals(cats to vod, fresh.loadVod())
        assertEquals(cats to series, fresh.loadSeries())
        // vod.json is cut mid-record. Its items load as empty while the categories still come
        // back.
        File(app.filesDir, "catalog/vod.json").writeText("[{\"i\":\"201\",")
        assertEquals(cats to emptyList<VodItem>(), fresh.loadVod())
        // Clearing through one instance empties what the other reads, so clear works on the files.
        fresh.clear()
        assertEquals(emptyList<Category>() to emptyList<Channel>(), cache.loadLive())
    }

    @Test fun prefsStoredFormats() = runBlocking {
        val p = Prefs(app)
        // The store is shared by the whole app, so it is emptied first.
        app.dataStore.edit { it.clear() }
        val code = p.deviceCode()
        // The device code is six upper-case hex pairs joined by colons, and it stays the same
        // across calls.
        assertTrue(code, Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(code))
        assertEquals(code, p.deviceCode())

        p.saveAccount(Account("xc", "http://s", "u", "pw"))
        assertEquals(Account("xc", "http://s", "u", "pw"), p.account.first())
        p.saveAccount(Account("m3u", m3uUrl = "http://s/list.m3u"))
        assertEquals(Account("m3u", m3uUrl = "http://s/list.m3u"), p.account.first())
        p.saveChannelOrder(listOf("3", "1"))
        for (id in listOf("a", "b", "c", "b")) p.recordRecent(id)
        // Clearing the account also empties the channel order, but keeps recents and the device
        // code.
        p.clearAccount()
        assertEquals(null, p.account.first())
        assertEquals(emptyList<String>(), p.channelOrder.first())
        // Recents put the latest first and move a repeated id to the front: a, b, c, b gives b, c,
        // a.
        assertEquals(listOf("b", "c", "a"), p.recents.first())
        assertEquals(code, p.deviceCode())

        p.saveWatchPos("v:201", 5_000, 60_000)
        p.saveWatchPos("e:3011", 1_000, 0)
        // An entry with total 0 is not kept. Saving a key again replaces its pair, here 6 s of 60
        // s.
        p.saveWatchPos("v:20", 7_000, 90_000)
        p.saveWatchPos("v:201", 6_000, 60_000)
        val wp = p.watchPositions.first()
        assertEquals(setOf("v:201", "v:20"), wp.keys)
        assertEquals(6_000L to 60_000L, wp.getValue("v:201").let { it.first to it.second })

        assertEquals(2 to 2, p.listSize.first() to p.liveDelay.first())
        p.setListSize(7); p.setLiveDelay(0)
        // The defaults are 2 and 2. A list size of 7 is stored as 4, and a delay of 0 as 1.
        assertEquals(4 to 1, p.listSize.first() to p.liveDelay.first())
        p.setPortal("http://portal.test")
        // A blank portal does not replace the address but falls back to the default one.
        p.setPortal(" ")
        assertEquals("https://portal.example", p.portal.first())
        p.setParentalOn(true)
        assertTrue(p.parentalOn.first())
    }
}
