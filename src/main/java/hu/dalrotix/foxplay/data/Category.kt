package hu.dalrotix.foxplay.data

/** Egy kategória a listából. */
data class Category(
    val id: String,
    val name: String
)
