/*
 * Supplies a button's text as a RowScope composable lambda: the disable label while vm.parentalOn
 * is true, and the enable label otherwise.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.dalrotix.foxplay.R

internal class ParentalButtonLabel(
    private val vm: AppViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(stringResource(if (vm.parentalOn) R.string.parental_disable else R.string.parental_enable))
    }
}
