/*
 * Holds one radio station's name and url; the logo is optional.
 */
package hu.dalrotix.foxplay.data

data class RadioStation(
    val name: String,
    val url: String,
    val logo: String = ""
)
