/*
 * Delegates to AppViewModel.loadChannelLogo for the given channel, suspending until it returns.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Channel

internal suspend fun loadHomeChannelLogo(vm: AppViewModel, channel: Channel) {
    vm.loadChannelLogo(channel)
}
