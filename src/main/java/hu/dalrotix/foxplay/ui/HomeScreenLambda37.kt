package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.EpgEntry

/**
 * Holds every argument of one homeScreenLambda call, so the call can be run again later by passing
 * only a Composer and flags.
 */
class HomeScreenLambda37(
    private val channel: Channel,
    private val name: String,
    private val entry: EpgEntry?,
    private val modifier: Modifier,
    private val isFav: Boolean,
    private val editMode: Boolean,
    private val moveMode: Boolean,
    private val onSelect: () -> Unit,
    private val onFav: () -> Unit,
    private val onEditStart: () -> Unit,
    private val onEditDone: () -> Unit,
    private val onMoveUp: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val onMoveStart: () -> Unit,
    private val onMoveDone: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The incoming flags go through as changed2; the stored changed, changed1 and default values
     * are reused unchanged on every call.
     */
    override operator fun invoke(composer: Composer, flags: Int) {
        homeScreenLambda(
            channel = channel,
            name = name,
            entry = entry,
            modifier = modifier,
            isFav = isFav,
            editMode = editMode,
            moveMode = moveMode,
            onSelect = onSelect,
            onFav = onFav,
            onEditStart = onEditStart,
            onEditDone = onEditDone,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onMoveStart = onMoveStart,
            onMoveDone = onMoveDone,
            changed = changed,
            changed1 = changed1,
            default = default,
            composer = composer,
            changed2 = flags,
        )
    }
}
