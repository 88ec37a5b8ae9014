/*
 * Turns remote key releases during live TV into actions on shared Compose state. Digits build a
 * channel number in numBuf, and a lone 0 flips back to prevIdx. Up and down move one step through
 * nextPlayable, left and right bring up the overlay and icon row, and OK toggles the overlay.
 * Every channel change goes through switchTo, which receives the same index, prevIdx, useTs and
 * showOverlay states. Returning true consumes the key, while false lets it reach other handlers.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import hu.dalrotix.foxplay.data.Channel

/** Távirányítás élő TV-nézésben: számbillentyűk, FLIP, csatornaváltás, overlay */
class LivePlayerKeyListener(private val epgExpanded: MutableState<Boolean>, private val listOpen: MutableState<Boolean>, private val numBuf: MutableState<String>, private val prevIdx: MutableIntState, private val channels: List<Channel>, private val vm: AppViewModel, private val index: MutableIntState, private val useTs: MutableState<Boolean>, private val showOverlay: MutableState<Boolean>, private val iconRowHasFocus: MutableState<Boolean>, private val focusIcons: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // EPG / lista fölött a Compose menük kezelik a maguk fókuszát
        if (e.type != KeyEventType.KeyUp || epgExpanded.value || listOpen.value) return false
        val digit = when (e.key) {
            Key.Zero, Key.NumPad0 -> 0; Key.One, Key.NumPad1 -> 1; Key.Two, Key.NumPad2 -> 2
            Key.Three, Key.NumPad3 -> 3; Key.Four, Key.NumPad4 -> 4; Key.Five, Key.NumPad5 -> 5
            Key.Six, Key.NumPad6 -> 6; Key.Seven, Key.NumPad7 -> 7; Key.Eight, Key.NumPad8 -> 8
            Key.Nine, Key.NumPad9 -> 9; else -> -1
        }
        if (digit >= 0) {
            // üres pufferrel a 0 az előző csatornára vált (FLIP), különben számjegyként gyűlik
            if (digit == 0 && numBuf.value.isEmpty()) {
                if (prevIdx.intValue >= 0) switchTo(channels, vm, index, prevIdx, useTs, showOverlay, prevIdx.intValue)
            } else if (numBuf.value.length < 4) numBuf.value = numBuf.value + digit
            return true
        }
        return when (e.key) {
            Key.DirectionLeft, Key.DirectionRight -> {
                // ha az ikonsor már fókuszban van, a Compose navigál; különben előhozza az overlayt és az ikonsort
                if (!iconRowHasFocus.value) {
                    showOverlay.value = true; focusIcons.value = true; true
                } else false
            }
            Key.DirectionUp, Key.ChannelUp -> { switchTo(channels, vm, index, prevIdx, useTs, showOverlay, nextPlayable(channels, index.intValue, 1)); true }
            Key.DirectionDown, Key.ChannelDown -> { switchTo(channels, vm, index, prevIdx, useTs, showOverlay, nextPlayable(channels, index.intValue, -1)); true }
            Key.DirectionCenter, Key.Enter -> { showOverlay.value = !showOverlay.value; true }
            else -> false
        }
    }
}
