/*
 * Adapts vm.logout into a no-argument callback that can be passed around.
 */
package hu.dalrotix.foxplay.ui

internal class SettingsLogoutAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
