package hu.dalrotix.foxplay.data

/** A fiók adatai a szerver user_info válaszából. */
data class AccountInfo(
    val username: String = "",
    val status: String = "",
    val expiry: Long = 0L,
    val maxConnections: Int = 0,
    val isTrial: Boolean = false,
    val createdAt: Long = 0L
)
