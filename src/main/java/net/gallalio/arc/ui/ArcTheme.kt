/*
 * Builds the app's dark Material 3 theme. A private palette feeds both the ColorScheme and the
 * public status and syntax colours, so those colours match the scheme's roles. ArcTheme passes the
 * scheme and a sans-serif/monospace Typography to MaterialTheme. Only composables inside it read
 * these through MaterialTheme, while the status and syntax values are plain top-level constants
 * usable anywhere.
 */
package net.gallalio.arc.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Dark palette: grey hierarchy plus blue, red and orange accents.
private val Void = Color(0xFF050507)
private val Panel = Color(0xFF101016)
private val Raised = Color(0xFF17171F)
private val Line = Color(0xFF2A2F3A)
private val Silver = Color(0xFFD7DBE4)
private val SilverDim = Color(0xFF929AAB)
private val Blue = Color(0xFF3D9BFF)
private val Red = Color(0xFFFF3B4E)
private val Orange = Color(0xFFFF9130)

// Status and syntax colours reuse the palette.
val statusUp = Color(0xFF4EC9A0)
/**
 * Down status and the scheme's error role are the same Red, so recolouring one changes both.
 */
val StatusDown = Red
val statusUnknown = Color(0xFF5E6472)

/**
 * Keywords share the scheme's primary blue.
 */
val SyntaxKeyword = Blue
/**
 * Strings share statusUp's green, so changing statusUp also recolours string syntax.
 */
val SyntaxString = statusUp
val SyntaxNumber = Orange
/**
 * Comments share statusUnknown's grey.
 */
val SyntaxComment = statusUnknown

/**
 * Roles not named here keep darkColorScheme's defaults, and Typography styles not set below keep
 * Material's defaults.
 */
private val ArcColors: ColorScheme = darkColorScheme(
    primary = Blue,
    onPrimary = Void,
    primaryContainer = Color(0xFF102539),
    onPrimaryContainer = Silver,
    secondary = Orange,
    onSecondary = Void,
    background = Void,
    onBackground = Silver,
    surface = Panel,
    onSurface = Silver,
    surfaceVariant = Raised,
    onSurfaceVariant = SilverDim,
    error = Red,
    onError = Void,
    outline = Line,
)

// Sans-serif for titles and body text; monospace for medium titles and small labels.
private val ArcTypography = Typography(
    titleLarge = TextStyle(
        fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif, letterSpacing = (-0.2).sp,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
    ),
    bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.8.sp),
)

@Composable
fun ArcTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ArcColors,
        typography = ArcTypography,
        content = content,
    )
}
