/*
 * Renders a row of three segmented options for the live delay. Each option is marked selected when
 * vm.liveDelay equals its value (1, 2 or 3), and clicking it passes that value to
 * vm.updateLiveDelay.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.dalrotix.foxplay.R

internal class LiveDelayOptions(
    private val vm: AppViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // If liveDelay holds any value other than 1, 2 or 3, none of the three options appears
            // selected.
            SegOption(stringResource(R.string.delay_1), vm.liveDelay == 1) { vm.updateLiveDelay(1) }
            SegOption(stringResource(R.string.delay_2), vm.liveDelay == 2) { vm.updateLiveDelay(2) }
            SegOption(stringResource(R.string.delay_3), vm.liveDelay == 3) { vm.updateLiveDelay(3) }
        }
    }
}
