/*
 * Passes the model's raw vod categories and items together to cache.saveVod.
 */
package hu.dalrotix.foxplay.ui

internal suspend fun saveVodCatalog(model: AppViewModel) {
    model.cache.saveVod(model.rawVodCats, model.rawVod)
}
