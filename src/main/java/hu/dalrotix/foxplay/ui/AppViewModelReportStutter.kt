package hu.dalrotix.foxplay.ui

import kotlinx.coroutines.launch
import okhttp3.Request

internal suspend fun AppViewModel.reportStutter(req: Request) {
    // Returns before the call finishes; use closes the response without reading it.
    ioScope.launch { http.newCall(req).execute().use { } }
}
