package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel

/**
 * Default channel callback of the channel list overlay; ignores the channel.
 */
internal object ChannelListOverlayClickHandler : (Channel) -> Nothing? {

    /**
     * Always null for every channel; Nothing? permits no other result.
     */
    override fun invoke(channel: Channel): Nothing? = null
}
