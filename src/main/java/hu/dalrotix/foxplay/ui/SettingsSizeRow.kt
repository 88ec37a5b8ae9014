/*
 * Draws a settings row of four segmented options that set the list size to 1 through 4. The option
 * equal to the view model's current size shows as selected, and tapping an option passes its
 * number to updateListSize.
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

internal class SettingsSizeRow(private val vm: AppViewModel) {
    /**
     * The options are top-aligned, with 4 dp gaps between them inside 4 dp of padding.
     */
    @Composable operator fun invoke() { Row(
        Modifier.padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // In each option, the selected check and the stored value use the same number.
        SegOption(stringResource(R.string.size_1), vm.listSize == 1) { vm.updateListSize(1) }
        SegOption(stringResource(R.string.size_2), vm.listSize == 2) { vm.updateListSize(2) }
        SegOption(stringResource(R.string.size_3), vm.listSize == 3) { vm.updateListSize(3) }
        SegOption(stringResource(R.string.size_4), vm.listSize == 4) { vm.updateListSize(4) }
    } }
}
