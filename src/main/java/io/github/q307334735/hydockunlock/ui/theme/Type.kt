package io.github.q307334735.hydockunlock.ui.theme

import androidx.compose.material3.Typography

/**
 * Material3 默认字体层级；明暗模式共用同一套。
 */
@Suppress("UNUSED_PARAMETER")
fun hyDockTypography(darkTheme: Boolean): Typography = Typography()
