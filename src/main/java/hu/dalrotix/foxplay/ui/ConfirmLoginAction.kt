package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as SubmitLoginAction but forwards to confirmLogin, passing every argument through
 * unchanged and in order.
 */
class ConfirmLoginAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<*>,
    private val icon: MutableState<*>,
    private val model: AppViewModel,
    private val tvServer: String,
    private val tv: String,
    private val user: MutableState<*>,
    private val pass: MutableState<*>,
    private val logo: MutableState<*>,
    private val success: MutableState<*>,
    private val failure: MutableState<*>
) : () -> Unit {
    override operator fun invoke() {
        confirmLogin(scope, loading, icon, model, tvServer, tv, user, pass, logo, success, failure)
    }
}
