package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel

/**
 * Loads the logo and then the EPG of a channel in the channel list overlay.
 */
internal suspend fun loadChannelDetails(
    loadLogo: (Channel) -> Unit,
    ch: Channel,
    loadEpg: (Channel) -> Unit,
) {
    // The logo is requested first; if it throws, the EPG load is skipped.
    loadLogo(ch)
    loadEpg(ch)
}
