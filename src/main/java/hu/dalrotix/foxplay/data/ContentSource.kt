/*
 * Declares the data a catalogue source must supply: live channels, movies and series with their
 * categories, episode lists and playback URLs. The members with bodies return zero, empty or
 * default values, so a source that overrides none of them reports no account details, movie info,
 * EPG or catch-up URL.
 */
package hu.dalrotix.foxplay.data

/** A tartalom forrása: Xtream Codes portál vagy M3U lista. */
interface ContentSource {
    val supportsVod: Boolean

    suspend fun liveCategories(): List<Category>
    suspend fun liveChannels(): List<Channel>
    suspend fun vodCategories(): List<Category>
    suspend fun vodItems(): List<VodItem>
    suspend fun seriesCategories(): List<Category>
    suspend fun seriesItems(): List<SeriesItem>
    /**
     * Each pair couples an Int key with the episodes listed under it.
     */
    suspend fun seriesEpisodes(seriesId: String): List<Pair<Int, List<Episode>>>
    fun vodUrl(item: VodItem): String
    fun episodeUrl(episode: Episode): String

    // A lista-alapú forrásnak nincs fiókja, részletes adatlapja, EPG-je és archívuma.
    suspend fun accountExpiry(): Long = 0L
    suspend fun accountInfo(): AccountInfo = AccountInfo()
    suspend fun vodInfo(item: VodItem): VodInfo = VodInfo()
    suspend fun shortEpg(channel: Channel): List<EpgEntry> = emptyList()
    suspend fun fullEpg(channel: Channel): List<EpgEntry> = emptyList()
    fun catchupUrl(channel: Channel, startSec: Long, durationMinutes: Int): String = ""
}
