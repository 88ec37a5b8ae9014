/*
 * Applies each emitted account to the view model. A null account clears the source, all content
 * lists, the tab and category selections, and then the cache in a launched coroutine. A non-null
 * account gets a new source. A launched coroutine then either clears the cache after an account
 * switch or preloads cached lists, and refreshes in every case.
 */
package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.M3uSource
import hu.dalrotix.foxplay.data.XcSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AccountCollector(private val viewModel: AppViewModel, private val scope: CoroutineScope) : FlowCollector<Account?> {
    override suspend fun emit(account: Account?) {
        // Read before it is overwritten, so the coroutine can tell a switch between two different
        // accounts from a first load.
        val prev = viewModel.lastAccount
        viewModel.lastAccount = account
        viewModel.account = account
        viewModel.accountLoaded = true
        if (account == null) {
            // No account: clear all in-memory content, the selected source
            // and the cache.
            viewModel.source = null
            viewModel.setLive(emptyList(), emptyList())
            viewModel.setVod(emptyList(), emptyList())
            viewModel.setSeries(emptyList(), emptyList())
            viewModel.homeTab = 0; viewModel.liveCat = ""; viewModel.vodCat = ""; viewModel.seriesCat = ""
            scope.launch { viewModel.cache.clear() }
        } else {
            // Mode "xc" builds an XcSource from the server credentials; any other mode uses the
            // playlist URL.
            viewModel.source = if (account.mode == "xc")
                XcSource(account.server, account.username, account.password, viewModel.http)
            else
                M3uSource(account.m3uUrl, viewModel.http)
            scope.launch {
                if (prev != null && prev != account) {
                    // Selected account changed: drop the cached content
                    // before loading the new account's lists.
                    viewModel.cache.clear()
                    viewModel.refresh()   // reload the new account's list
                } else if (viewModel.channels.isEmpty()) {
                    // Reached when no channels are loaded: each cached list is applied only if it
                    // is non-empty, so an empty cache shows nothing before the refresh.
                    val (lc, ln) = viewModel.cache.loadLive()
                    if (ln.isNotEmpty()) viewModel.setLive(lc, ln)
                    val (vc, vl) = viewModel.cache.loadVod()
                    if (vl.isNotEmpty()) viewModel.setVod(vc, vl)
                    val (sc, sl) = viewModel.cache.loadSeries()
                    if (sl.isNotEmpty()) viewModel.setSeries(sc, sl)
                    viewModel.refresh()  // always refresh; cached lists already showing
                } else {
                    viewModel.refresh()
                }
            }
        }
    }
}
