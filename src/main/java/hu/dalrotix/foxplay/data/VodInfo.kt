package hu.dalrotix.foxplay.data

/** Egy VOD részletei. Minden mező opcionális. */
data class VodInfo(
    val plot: String = "",
    val genre: String = "",
    val duration: String = "",
    val backdrop: String = "",
    val rating: String = "",
    val director: String = "",
    val cast: String = "",
    val releaseDate: String = "",
    val country: String = ""
)
