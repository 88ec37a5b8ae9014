/*
 * Draws one station card in the radio grid, loading that station's now-playing text keyed by its
 * URL. A click opens the radio player with the whole filtered list and this index.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import hu.dalrotix.foxplay.data.RadioStation

/**
 * Rádió-rács elem: állomáskártya, az első elem fókusz-horgonnyal.
 */
@Composable
fun LazyGridItemScope.RadioGridItem(
    index: Int,
    filtered: List<RadioStation>,
    vm: AppViewModel,
    radioFirstFocus: FocusRequester,
    onOpen: (Screen) -> Unit,
) {
    val st = filtered[index]
    LaunchedEffect(st.url) { vm.loadRadioNow(st) }
    // The card shows an empty string until a value for this URL appears in radioNow.
    val now = vm.radioNow[st.url] ?: ""
    // Only index 0 carries radioFirstFocus, anchoring focus at the grid's first card.
    val firstMod = if (index == 0) Modifier.focusRequester(radioFirstFocus) else Modifier
    RadioCard(st, now, firstMod) { onOpen(Screen.RadioPlayer(filtered, index)) }
}
