/*
 * Executes the request synchronously, returning only its HTTP status code; the response is closed
 * afterwards.
 */
package hu.dalrotix.foxplay.ui

import okhttp3.Request

private class WishStatusRequest(private val viewModel: AppViewModel, private val req: Request) {
    fun status(): Int = viewModel.http.newCall(req).execute().use { it.code }
}
