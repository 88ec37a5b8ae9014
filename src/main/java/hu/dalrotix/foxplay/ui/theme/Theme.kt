/*
 * Defines the app's colour palette and a Material 3 theme built from it. The named colours are
 * public for direct use, and the private scheme maps them onto Material roles; FoxPlayTheme always
 * applies this dark scheme, whatever the system setting.
 */
package hu.dalrotix.foxplay.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val FoxOrange     = Color(0xFFFF7A1A)
val FoxBg         = Color(0xFF0E0E12)
val FoxSurface    = Color(0xFF1A1A22)
val FoxSurfaceHigh= Color(0xFF26262F)

/**
 * Only the listed roles are set; darkColorScheme fills every other role, such as tertiary, with
 * its own dark defaults.
 */
private val ColorScheme = darkColorScheme(
    primary          = FoxOrange,
    onPrimary        = Color(0xFF1A1005),
    secondary        = Color(0xFFFFB37A),
    onSecondary      = Color(0xFF1A1005),
    background       = FoxBg,
    onBackground     = Color(0xFFF2F2F5),
    surface          = FoxSurface,
    onSurface        = Color(0xFFF2F2F5),
    surfaceVariant   = FoxSurfaceHigh,
    onSurfaceVariant = Color(0xFFB9B9C4),
    error            = Color(0xFFFF6B6B),
)

/**
 * Passes content straight to MaterialTheme with the fixed scheme, leaving typography and shapes at
 * Material defaults.
 */
@Composable
fun FoxPlayTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = ColorScheme, content = content)
