package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class LoginScreenPairingCollector(
    private val portalField: MutableState<String>
) : FlowCollector<String> {
    // Fill the portal field only while the user has not typed anything yet
    override suspend fun emit(value: String) {
        // Once filled, later emissions are ignored until the field is emptied again.
        if (portalField.value.isEmpty()) portalField.value = value
    }
}
