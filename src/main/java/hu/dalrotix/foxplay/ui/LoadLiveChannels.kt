/*
 * Returns the source's live channels as is; failures are not caught here.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.ContentSource

internal suspend fun loadLiveChannels(source: ContentSource): List<Channel> {
    return source.liveChannels()
}
