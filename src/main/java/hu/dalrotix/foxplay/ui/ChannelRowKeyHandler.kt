/*
 * Maps remote-control key events for one channel row onto edit, move and favourite callbacks,
 * returning true when an event is consumed. The moving and editing flags are fixed for each
 * instance, while okLongFired and editSel are caller-owned state that lasts between events. The
 * when branches are tried top to bottom, so their order decides which case wins.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ChannelRowKeyHandler(
    private val moving: Boolean,
    private val onMoveDone: () -> Unit,
    private val editing: Boolean,
    private val onEditDone: () -> Unit,
    private val onEditStart: () -> Unit,
    private val onMoveStart: () -> Unit,
    private val onFav: () -> Unit,
    private val onMoveUp: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val okLongFired: MutableState<Boolean>,
    private val editSel: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        val isOk = e.key == Key.DirectionCenter || e.key == Key.Enter
        val isBlue = e.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_PROG_BLUE
        when {
            // OK long press: toggle edit mode
            isOk && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 1 -> {
                okLongFired.value = true
                if (moving) {
                    onMoveDone()
                } else if (editing) {
                    onEditDone()
                } else {
                    onEditStart()
                }
                return true
            }
            // Later repeats of the held key are swallowed, so the long press fires once.
            isOk && e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount > 1 -> {
                return true
            }
            // This must come before the editing OK-release branch, otherwise releasing a long
            // press that opened edit mode would act on editSel at once.
            isOk && e.type == KeyEventType.KeyUp && okLongFired.value -> {
                okLongFired.value = false
                return true
            }
            // Blue key release: toggle move mode
            isBlue && e.type == KeyEventType.KeyUp -> {
                // When not already moving, edit mode is closed before move mode starts.
                if (moving) {
                    onMoveDone()
                    return true
                } else {
                    onEditDone()
                    onMoveStart()
                    return true
                }
            }
            editing && e.type == KeyEventType.KeyDown && (e.key == Key.DirectionLeft || e.key == Key.DirectionRight) -> {
                // With editSel at 0 or 1, left and right flip it: 0 becomes 1 and 1 becomes 0.
                editSel.value = 1 - editSel.value
                return true
            }
            editing && isOk && e.type == KeyEventType.KeyUp -> {
                // Choice 0 toggles the favourite and leaves edit mode, while choice 1 switches to
                // move mode.
                if (editSel.value == 0) {
                    onFav()
                    onEditDone()
                } else {
                    onEditDone()
                    onMoveStart()
                }
                return true
            }
            editing && e.type == KeyEventType.KeyDown && (e.key == Key.DirectionUp || e.key == Key.DirectionDown) -> {
                onEditDone()
                // Returning false lets the up or down press still move focus after edit mode
                // closes.
                return false
            }
            moving && e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp -> {
                onMoveUp()
                return true
            }
            moving && e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown -> {
                onMoveDown()
                return true
            }
            // Outside edit and move mode, an OK release reaches the else branch and is not
            // consumed.
            isOk && e.type == KeyEventType.KeyUp && moving -> {
                onMoveDone()
                return true
            }
            else -> return false
        }
    }
}
