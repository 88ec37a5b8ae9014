/*
 * Passes the model's raw series categories and series together to cache.saveSeries.
 */
package hu.dalrotix.foxplay.ui

internal suspend fun saveSeriesCatalog(model: AppViewModel) {
    model.cache.saveSeries(model.rawSeriesCats, model.rawSeries)
}
