/*
 * Shows an animated splash: a two-colour wordmark fades and grows in, three coloured bars to its
 * right extend one after another, and a smaller caption fades in last. Six Animatable values are
 * the only state, and each is read by one part of the layout. A single LaunchedEffect starts them
 * on a staggered timeline. The private SplashLine helper turns a 0–1 progress value into a bar's
 * width and visibility.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.dalrotix.foxplay.ui.theme.FoxBg
import hu.dalrotix.foxplay.ui.theme.FoxOrange
import kotlinx.coroutines.launch

@Composable
fun SplashScreen() {
    // remember keeps each Animatable across recompositions, so reading .value below redraws every
    // frame without restarting the animation.
    val logoAlpha = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.82f) }
    val line1 = remember { Animatable(0f) }
    val line2 = remember { Animatable(0f) }
    val line3 = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(0f) }

    // Keyed on Unit, this timeline runs once when the screen enters composition. The launched
    // children run concurrently while the delays pace the start times: logo at 0 ms, bar one at
    // 250, bar two at 400, bar three at 550, and the caption at 800, ending near 1300 ms.
    LaunchedEffect(Unit) {
        launch { logoAlpha.animateTo(1f, tween(600, easing = EaseOutCubic)) }
        launch { logoScale.animateTo(1f, tween(700, easing = EaseOutCubic)) }
        kotlinx.coroutines.delay(250)
        launch { line1.animateTo(1f, tween(350, easing = EaseOutCubic)) }
        kotlinx.coroutines.delay(150)
        launch { line2.animateTo(1f, tween(350, easing = EaseOutCubic)) }
        kotlinx.coroutines.delay(150)
        launch { line3.animateTo(1f, tween(350, easing = EaseOutCubic)) }
        kotlinx.coroutines.delay(250)
        // Not launched, so it suspends the effect itself; it is the last step, so nothing waits on
        // it.
        textAlpha.animateTo(1f, tween(500))
    }

    // With Offset.Unspecified the gradient is centred in the box, fading from the lighter colour
    // to FoxBg over a 1400 px radius.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF1C1C26),
                        FoxBg
                    ),
                    center = Offset.Unspecified,
                    radius = 1400f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Alpha and scale apply to the whole row, so the bars fade and scale with the wordmark
            // while they also grow in width.
            Row(
                modifier = Modifier
                    .alpha(logoAlpha.value)
                    .scale(logoScale.value),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Fox",
                    fontSize = 64.sp,
                    fontWeight = FontWeight.Bold,
                    color = FoxOrange
                )
                Text(
                    text = "Stream",
                    fontSize = 64.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
                Spacer(modifier = Modifier.width(28.dp))
                // All three bars share a 120 dp full width and differ only in colour and start
                // time.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    SplashLine(line1.value, FoxOrange, 120.dp)
                    Spacer(modifier = Modifier.height(14.dp))
                    SplashLine(line2.value, Color(0xFFFFB37A), 120.dp)
                    Spacer(modifier = Modifier.height(14.dp))
                    SplashLine(line3.value, Color(0xFFFFD9B3), 120.dp)
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // The caption stays invisible until textAlpha starts rising at about 800 ms.
            Row(
                modifier = Modifier.alpha(textAlpha.value),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "Fox",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    color = FoxOrange
                )
                Text(
                    text = "Play",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }
    }
}

/**
 * Draws one 6 dp rounded bar whose width is width times progress, kept within 0.001–1. For
 * example, at progress 0.5 a 120 dp bar is 60 dp wide. At progress 0 the width is 0.12 dp, and the
 * alpha check keeps it hidden until progress passes 0.01, which is about 1.2 dp here.
 */
@Composable
private fun SplashLine(progress: Float, color: Color, width: Dp) {
    // Hidden until progress starts so the minimum width doesn't show as a dot
    Box(
        modifier = Modifier
            .width(width * progress.coerceIn(0.001f, 1f))
            .height(6.dp)
            .alpha(if (progress > 0.01f) 1f else 0f)
            .clip(RoundedCornerShape(3.dp))
            .background(color)
    )
}
