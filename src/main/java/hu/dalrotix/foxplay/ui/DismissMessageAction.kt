/*
 * Stores a dismissed message's raw id, in the dev slot when its first field starts with "d:".
 */
package hu.dalrotix.foxplay.ui

private class DismissMessageAction(private val msg: Triple<String, String, String>, private val viewModel: AppViewModel, private val raw: String) {
    suspend fun dismiss() {
        if (msg.first.startsWith("d:"))
            viewModel.prefs.setLastDevMsgId(raw) else viewModel.prefs.setLastMsgId(raw)
    }
}
