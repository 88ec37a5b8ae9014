package hu.dalrotix.foxplay.data

/** Egy élő csatorna a listából. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String,
    val categoryId: String,
    val url: String,
    val epgChannelId: String,
    val number: Int,
    val hasArchive: Boolean = false
)
