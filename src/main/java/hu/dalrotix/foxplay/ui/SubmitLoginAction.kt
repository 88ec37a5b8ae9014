package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps submitLogin as a () -> Unit so the call and all its state can be passed around as one
 * callback.
 */
class SubmitLoginAction(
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
        submitLogin(scope, loading, icon, model, tvServer, tv, user, pass, logo, success, failure)
    }
}
