package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester

/**
 * Content of the movies list; the item layout lives in PlayerScreens.
 */
internal class PlayerScreensLazyListContent(
    private val moviesFiltered: List<Movie>,
    private val onMovieClick: (Movie) -> Unit,
    private val onAllMenuClick: (Movie) -> Unit,
    private val moviesListHeaderRes: Int,
    private val moviesFocusRequester: FocusRequester,
    private val onMovieFocused: (Movie) -> Unit,
    private val onMovieLongClick: (Movie) -> Unit,
    private val focusedIndex: Int,
    private val gridColumns: Int,
    private val onGridLastRow: (Int) -> Unit,
    private val firstVisibleIndex: Int,
    private val itemCount: Int,
) : (LazyListScope) -> Unit {

    /**
     * Each content build adds items to the given scope.
     */
    override fun invoke(scope: LazyListScope) {
        // focusedIndex, firstVisibleIndex and itemCount are plain Ints fixed at construction. A
        // new instance is needed whenever they change, or the list builds from stale values.
        moviesListContent(
            moviesFiltered,
            onMovieClick,
            onAllMenuClick,
            moviesListHeaderRes,
            moviesFocusRequester,
            onMovieFocused,
            onMovieLongClick,
            focusedIndex,
            gridColumns,
            onGridLastRow,
            firstVisibleIndex,
            itemCount,
            scope,
        )
    }
}
