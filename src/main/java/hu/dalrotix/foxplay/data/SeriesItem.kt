package hu.dalrotix.foxplay.data

/** Egy sorozat a listából. */
data class SeriesItem(
    val id: String,
    val name: String,
    val cover: String,
    val categoryId: String,
    val plot: String = "",
    val added: Long = 0L
)
