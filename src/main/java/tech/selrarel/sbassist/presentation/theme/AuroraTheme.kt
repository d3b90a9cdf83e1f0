/*
 * Supplies the app's Material 3 theme. AuroraTheme picks a dark or light colour scheme and hands
 * it, together with shared typography and shapes, to MaterialTheme, so composables inside content
 * read these values through MaterialTheme. The three private values are built once when the file
 * is first loaded and reused on every recomposition.
 */
package tech.selrarel.sbassist.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * darkTheme defaults to the system setting read during composition, so a change of system mode
 * recomposes with the other scheme; passing an explicit value overrides it.
 */
@Composable
fun AuroraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) AuroraDarkColors else AuroraLightColors
    MaterialTheme(
        colorScheme = colors,
        typography = AuroraTypography,
        shapes = AuroraShapes,
        content = content,
    )
}

/**
 * Colour roles not named here, such as tertiary or outline, keep the darkColorScheme defaults.
 */
private val AuroraDarkColors = darkColorScheme(
    primary = Color(0xFF9B8CFF),
    onPrimary = Color(0xFF100D25),
    primaryContainer = Color(0xFF30265E),
    onPrimaryContainer = Color(0xFFE7E1FF),
    secondary = Color(0xFF5FE4F0),
    onSecondary = Color(0xFF001F23),
    background = Color(0xFF0B0E14),
    onBackground = Color(0xFFE8EAF2),
    surface = Color(0xFF131826),
    onSurface = Color(0xFFE8EAF2),
    surfaceVariant = Color(0xFF1C2335),
    onSurfaceVariant = Color(0xFFB9C0D6),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Unlike the dark scheme, this leaves error and onError at the lightColorScheme defaults.
 */
private val AuroraLightColors = lightColorScheme(
    primary = Color(0xFF5B45C8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE7E1FF),
    onPrimaryContainer = Color(0xFF1A0C60),
    secondary = Color(0xFF006874),
    onSecondary = Color.White,
    background = Color(0xFFF8F8FF),
    onBackground = Color(0xFF191B23),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF191B23),
    surfaceVariant = Color(0xFFE4E6F2),
    onSurfaceVariant = Color(0xFF454755),
)

/**
 * Only four text styles are overridden and the other Typography slots keep Material 3 defaults;
 * each line height is 6 to 8 sp above its font size, for example 17 sp body text on 25 sp lines.
 */
private val AuroraTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 32.sp,
        lineHeight = 38.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 18.sp,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 25.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
)

/**
 * extraSmall and extraLarge are not set, so they keep the default corner sizes.
 */
private val AuroraShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
)
