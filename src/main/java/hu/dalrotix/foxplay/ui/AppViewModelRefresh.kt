package hu.dalrotix.foxplay.ui

import hu.dalrotix.foxplay.data.ContentSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal suspend fun AppViewModel.refreshContent(scope: CoroutineScope, s: ContentSource): Job {
    // Stage 1: account status and live TV are fetched in parallel; the live
    // lists are published before the account info is applied.
    val info = scope.async { loadAccountInfo(s) }
    val lc = scope.async { loadLiveCategories(s) }
    val ch = scope.async { loadLiveChannels(s) }
    // Both lists are awaited before setLive, so neither is published alone.
    setLive(lc.await(), ch.await())
    accountInfo = info.await()
    accountExpiry = accountInfo.expiry
    loading = false
    refreshStage = 2; refreshProgress = 0.4f
    scope.launch { saveLiveCatalog(this@refreshContent) }

    // Stage 2: VOD and series categories/items are fetched in parallel.
    val vc = scope.async { loadVodCategories(s) }
    val vi = scope.async { loadVodItems(s) }
    val sc = scope.async { loadSeriesCategories(s) }
    val si = scope.async { loadSeriesItems(s) }

    // VOD is published as soon as it arrives while series keeps loading.
    setVod(vc.await(), vi.await())
    refreshStage = 3; refreshProgress = 0.8f
    scope.launch { saveVodCatalog(this@refreshContent) }

    setSeries(sc.await(), si.await())
    refreshProgress = 1f
    // Only the series snapshot job is returned; the earlier snapshot saves cannot be joined
    // through it.
    return scope.launch { saveSeriesCatalog(this@refreshContent) }
}
