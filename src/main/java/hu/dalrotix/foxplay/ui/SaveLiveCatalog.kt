/*
 * Passes the model's raw live categories and channels together to cache.saveLive.
 */
package hu.dalrotix.foxplay.ui

internal suspend fun saveLiveCatalog(model: AppViewModel) {
    model.cache.saveLive(model.rawLiveCats, model.rawChannels)
}
