package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel

/** Matches Hungarian channel/category names. */
val HU_CAT = Regex("""(?i)(\bHU\b|HUNGAR|MAGYAR)""")

/** Matches adult-content names. */
private val ADULT_RE = Regex("""(?i)(adult|xxx|18\s*\+|porn|erotic|erotik|szex|\bsex\b|felnott|felnőtt)""")

/** Matches junk names. */
private val JUNK_RE = Regex("")

/** Matches a separator/group-header row. */
private val SEP_EDGE = Regex("")
private val COUNTRY_SEP_RE = Regex("""(?i)\b(hungary|magyar)""")

fun isAdultName(name: String) = ADULT_RE.containsMatchIn(name)
fun isJunkName(name: String) = JUNK_RE.containsMatchIn(name)

/** The caption of a group-header row, or null when the row is not a group header or the caption
 *  is empty. */
fun separatorLabel(raw: String): String? {
    val t = raw.trim()
    if (!SEP_EDGE.matches(t)) return null
    return t.replace(Regex(""), " ").trim()
        .replace(Regex(""), " ").takeIf { it.isNotEmpty() }
}

fun isCountrySeparator(name: String): Boolean {
    val label = separatorLabel(name) ?: return false
    return COUNTRY_SEP_RE.containsMatchIn(label)
}

/** Display labels for IPTV section names. Keys are upper-case; a missing key keeps the original
 *  label in [sectionDisplayLabel]. */
private val SECTION_HU: Map<String, String> = mapOf(
    "ENTERTAINMENT" to "Szórakoztató",
    "MOVIES" to "Film", "MOVIE" to "Film", "CINEMA" to "Film", "FILM" to "Film", "FILMS" to "Film",
    "SPORT" to "Sport", "SPORTS" to "Sport",
    "NEWS" to "Hírek",
    "KIDS" to "Gyerek", "CHILDREN" to "Gyerek", "CARTOON" to "Gyerek", "CARTOONS" to "Gyerek",
    "MUSIC" to "Zene",
    "DOCUMENTARY" to "Ismeretterjesztő", "DOCUMENTARIES" to "Ismeretterjesztő", "DOCU" to "Ismeretterjesztő",
    "GENERAL" to "",
    "LOCAL" to "Helyi", "REGIONAL" to "Regionális",
    "LIFESTYLE" to "",
    "NATURE" to "Természet",
    "RELIGION" to "Vallási", "RELIGIOUS" to "Vallási",
    "INTERNATIONAL" to "",
    "PREMIUM" to "Prémium",
    "ADULT" to "Felnőtt", "ADULTS" to "Felnőtt",
)

/** Localised label for an IPTV section/category when the device language matches and the name is
 *  known, otherwise [label] unchanged. */
fun sectionDisplayLabel(label: String): String {
    if (java.util.Locale.getDefault().language != "") return label
    return SECTION_HU[label.uppercase(java.util.Locale.ROOT).trim()] ?: label
}

/** Tidy a raw stream name for display: a name with no spaces and at least three dots is split into
 *  non-blank parts, each capitalised and joined with spaces. Other names are returned trimmed. */
fun prettifyName(raw: String): String {
    val t = raw.trim()
    val dots = t.count { it == '.' }
    if (dots < 3 || t.contains(' ')) return t
    return t.split(*charArrayOf()).filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
}

/** Channel name as shown in the UI. */
fun displayChannelName(raw: String): String =
    raw.replace(Regex(""), "").trim()

/** Sort key for a channel name, derived from [displayChannelName]. */
fun orderKey(raw: String): String =
    displayChannelName(raw).lowercase().replace(Regex(""), " ").trim()

/** Clean a raw title for external search. Returns (cleanTitle, detectedTag); the tag is the last
 *  episode-tag match, or "" when there is none. */
fun cleanTitleForSearch(raw: String): Pair<String, String> {
    val t = raw.replace(Regex(""), "")
    val ep = Regex("")
    val tag = ep.findAll(t).lastOrNull()?.value ?: ""
    val clean = t.replace(Regex(""), "")
        .replace(Regex(""), "").trim(*charArrayOf())
    return clean to tag
}

/** Sort channels by the user's saved order; channels not in it sort after, by their provider
 *  number. An empty order leaves the list untouched. */
fun applyChannelOrder(channels: List<Channel>, order: List<String>): List<Channel> {
    if (order.isEmpty()) return channels
    val rank = HashMap<String, Int>(order.size).apply { order.forEachIndexed { i, id -> put(id, i) } }
    fun r(c: Channel) = rank[c.id] ?: (c.number + order.size)
    return channels.sortedWith(compareBy(::r))
}
