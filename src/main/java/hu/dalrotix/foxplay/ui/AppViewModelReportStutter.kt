/*
 * Sends the given HTTP request on an IO coroutine without waiting for it, closing the response
 * unread.
 */
package hu.dalrotix.foxplay.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

internal suspend fun AppViewModel.reportStutter(req: Request) {
    viewModelScope.launch(Dispatchers.IO) { http.newCall(req).execute().use { } }
}
