package hu.dalrotix.foxplay.data

/** Egy VOD a listából. */
data class VodItem(
    val id: String,
    val name: String,
    val icon: String,
    val categoryId: String,
    val ext: String,
    val added: Long = 0L
)
