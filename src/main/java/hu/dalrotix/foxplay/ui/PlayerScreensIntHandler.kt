package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Handles a selected grid index; the handling lives in PlayerScreens.
 */
internal class PlayerScreensIntHandler(
    private val moviesFiltered: List<Movie>,
    private val model: AppViewModel,
    private val movieWatchedIndex: MutableIntState,
    private val movieImportantIndex: MutableIntState,
    private val allDon: MutableState<Boolean>,
    private val showDenied: MutableState<Boolean>,
    private val moviesConfirmLastMovieTitle: MutableState<String?>,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // index arrives here unchecked, next to moviesFiltered. The MutableState holders are
        // passed so that writes update screen state.
        handleGridIndex(
            moviesFiltered,
            model,
            movieWatchedIndex,
            movieImportantIndex,
            allDon,
            showDenied,
            moviesConfirmLastMovieTitle,
            index,
        )
    }
}
