/*
 * Wraps content in a MaterialTheme that takes its colours from Monet's default seed and its
 * typography from hyDockTypography, choosing light or dark from themeMode or the system setting.
 * It also makes the host window's status and navigation bars transparent and matches their icon
 * contrast to the chosen mode.
 */
package io.github.q307334735.hydockunlock.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import io.github.q307334735.hydockunlock.util.Prefs

/**
 * HyDock 主题入口：
 *   themeMode: 0 跟随系统 / 1 亮色 / 2 暗色
 */
@Composable
fun HyDockTheme(
    themeMode: Int,
    content: @Composable () -> Unit,
) {
    // Any value other than THEME_LIGHT or THEME_DARK, including THEME_FOLLOW, follows the system
    // setting.
    val darkTheme = when (themeMode) {
        Prefs.THEME_LIGHT -> false
        Prefs.THEME_DARK -> true
        else -> isSystemInDarkTheme()
    }
    // This is keyed only on darkTheme, so the palettes are rebuilt only when the effective mode
    // flips. The seed is fixed, so no other input can change the result.
    val scheme = remember(darkTheme) {
        val seed = Monet.schemeFrom(Monet.DEFAULT_SEED)
        if (darkTheme) Monet.dark(seed) else Monet.light(seed)
    }
    val typography = remember(darkTheme) { hyDockTypography(darkTheme) }

    // 状态栏/导航栏图标适配：亮色主题深色图标，暗色主题浅色图标
    val view = LocalView.current
    // Edit-mode views, such as layout previews, skip the window changes. SideEffect re-applies the
    // bar settings after each successful composition, and nothing changes if the view's context is
    // not itself an Activity.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        content = content,
    )
}
