package hu.dalrotix.foxplay.data

/** Egy műsor; start és end epoch másodpercben. */
data class EpgEntry(
    val title: String,
    val start: Long,
    val end: Long,
    val hasArchive: Boolean = false
)
