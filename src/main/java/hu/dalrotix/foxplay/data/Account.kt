package hu.dalrotix.foxplay.data

/** Egy bejelentkezett fiók: mode "xc" (szerver + felhasználó + jelszó) vagy "m3u" (lista URL). */
data class Account(
    val mode: String = "",
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = ""
)
