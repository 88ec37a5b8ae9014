/*
 * Ends any channel move when the effect leaves composition, by clearing the view model's
 * movingChannelId.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult

/** Eltávolításkor leállítja a csatorna mozgatását. */
class ClearMovingChannelOnDispose(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.movingChannelId = null
    }
}
