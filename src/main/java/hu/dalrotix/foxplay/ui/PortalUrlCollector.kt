package hu.dalrotix.foxplay.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class PortalUrlCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.portalUrl = value
        // Guard makes the update check and admin-order fetch run once, not per URL emission.
        if (!viewModel.updateChecked) {
            viewModel.updateChecked = true
            viewModel.checkAppUpdate()
            // one-shot on the first portal URL: apply the persisted admin
            // category order, then fetch the admin order and the radios
            viewModel.viewModelScope.launch {
                val cached = viewModel.prefs.adminOrderRaw()
                // Applied only when the stored text is non-empty and parses.
                if (cached.isNotEmpty() && viewModel.parseAdminOrder(cached))
                    viewModel.applyParentalLive()
                viewModel.fetchAdminOrder()
                viewModel.fetchRadios()
            }
        }
    }
}
