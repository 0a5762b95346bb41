/*
 * Picks light or dark colors for the whole app from the saved display mode, then wraps the app's
 * root screen in that theme and a full-screen background surface.
 */
package cn.valviren.formatworkshop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.ui.AppRoot
import cn.valviren.formatworkshop.ui.theme.FormatWorkshopTheme

/** 应用根：按 [AppPrefs.displayMode] 选浅色 / 深色主题（跟随系统时看系统设置），包住 [AppRoot]。 */
@Composable
fun FwApp() {
    val mode by AppPrefs.displayMode.collectAsState()
    // Only the two explicit modes fix the theme. Any other value, including follow-system, uses
    // the device's dark setting. The choice is recomputed on each recomposition, so either change
    // rethemes the whole tree.
    val dark = when (mode) {
        AppPrefs.MODE_LIGHT -> false
        AppPrefs.MODE_DARK -> true
        else -> isSystemInDarkTheme()
    }
    FormatWorkshopTheme(darkTheme = dark) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            AppRoot()
        }
    }
}
