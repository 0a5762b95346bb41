/*
 * Builds fixed light and dark Material color schemes plus a matching pair of extended semantic
 * color sets, and picks one of each from a single darkTheme flag. FormatWorkshopTheme provides the
 * extended set through LocalExtendedColors and the scheme through MaterialTheme, so every
 * composable under content reads both from the same choice. Outside any FormatWorkshopTheme,
 * LocalExtendedColors falls back to the light set.
 */
package cn.valviren.formatworkshop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Only the listed slots are set; every other Material slot keeps the lightColorScheme default, and
 * likewise darkColorScheme for the dark set below.
 */
private val LightColors = lightColorScheme(
    primary = PrimaryLight, onPrimary = OnPrimaryLight,
    primaryContainer = PrimaryContainerLight, onPrimaryContainer = OnPrimaryContainerLight,
    secondary = SecondaryLight, onSecondary = OnSecondaryLight,
    secondaryContainer = SecondaryContainerLight, onSecondaryContainer = OnSecondaryContainerLight,
    tertiary = TertiaryLight, onTertiary = OnTertiaryLight,
    tertiaryContainer = TertiaryContainerLight, onTertiaryContainer = OnTertiaryContainerLight,
    error = ErrorLight, onError = OnErrorLight,
    errorContainer = ErrorContainerLight, onErrorContainer = OnErrorContainerLight,
    background = BackgroundLight, onBackground = OnBackgroundLight,
    surface = SurfaceLight, onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight, onSurfaceVariant = OnSurfaceVariantLight,
    outline = OutlineLight, outlineVariant = OutlineVariantLight,
)

private val DarkColors = darkColorScheme(
    primary = PrimaryDark, onPrimary = OnPrimaryDark,
    primaryContainer = PrimaryContainerDark, onPrimaryContainer = OnPrimaryContainerDark,
    secondary = SecondaryDark, onSecondary = OnSecondaryDark,
    secondaryContainer = SecondaryContainerDark, onSecondaryContainer = OnSecondaryContainerDark,
    tertiary = TertiaryDark, onTertiary = OnTertiaryDark,
    tertiaryContainer = TertiaryContainerDark, onTertiaryContainer = OnTertiaryContainerDark,
    error = ErrorDark, onError = OnErrorDark,
    errorContainer = ErrorContainerDark, onErrorContainer = OnErrorContainerDark,
    background = BackgroundDark, onBackground = OnBackgroundDark,
    surface = SurfaceDark, onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark, onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark, outlineVariant = OutlineVariantDark,
)

/**
 * In the light set onSuccess takes OnPrimaryLight, while the dark set below uses its own
 * OnSuccessDark.
 */
private val LightExtended = ExtendedColors(
    success = SuccessLight, onSuccess = OnPrimaryLight,
    successContainer = SuccessContainerLight, onSuccessContainer = OnSuccessContainerLight,
    warning = WarningLight, warningContainer = WarningContainerLight, onWarningContainer = OnWarningContainerLight,
    vipGold = VipGoldLight,
)

private val DarkExtended = ExtendedColors(
    success = SuccessDark, onSuccess = OnSuccessDark,
    successContainer = SuccessContainerDark, onSuccessContainer = OnSuccessContainerDark,
    warning = WarningDark, warningContainer = WarningContainerDark, onWarningContainer = OnWarningContainerDark,
    vipGold = VipGoldDark,
)

/** Material 配色之外的语义色（成功 / 警告 / VIP 金）。 */
val LocalExtendedColors = staticCompositionLocalOf { LightExtended }

/**
 * darkTheme is used exactly as passed; nothing here reads the system setting, so the caller alone
 * decides which pair applies.
 */
@Composable
fun FormatWorkshopTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme so the Material scheme and the extended colors always flip
    // together; since LocalExtendedColors is a static local, a change of darkTheme recomposes the
    // whole content instead of only the readers.
    CompositionLocalProvider(LocalExtendedColors provides if (darkTheme) DarkExtended else LightExtended) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
