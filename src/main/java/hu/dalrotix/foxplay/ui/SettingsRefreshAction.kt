/*
 * Adapts vm.refresh into a no-argument callback that can be passed around.
 */
package hu.dalrotix.foxplay.ui

internal class SettingsRefreshAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
