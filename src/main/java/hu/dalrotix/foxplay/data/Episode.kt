package hu.dalrotix.foxplay.data

/** Egy sorozat-epizód. */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val num: Int,
    val ext: String,
    val duration: String? = null
)
