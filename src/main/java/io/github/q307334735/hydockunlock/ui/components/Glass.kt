/*
 * Provides a frosted-glass panel and a dock-style preview built from it, all driven by the current
 * Material color scheme. GlassPanel stacks a shadow, a gradient fill, four drawn highlight and
 * shade layers and a gradient border, then places caller content inside padding. The strength of
 * every layer that multiplies by t follows LocalGlassAlpha, so wrapping a subtree in a provider
 * for that local changes the look of every panel in it. FloatingDockPreview reuses GlassPanel as a
 * capsule holding a row of empty IconSlot tiles. Light or dark styling comes from luminanceIsLight
 * on the theme surface.
 */
package io.github.q307334735.hydockunlock.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 背景可见度旋钮(0..1)。
 * 控制玻璃对背后内容的不透明度：0=近乎透视、1=更不透明。
 * 默认 1f 保留基线玻璃观感，并外包 coerceIn(0.05..1) 防调节将其归零。
 * 仅影响玻璃 panel 自身的填充、高光与描边，不影响其中内容。
 */
val LocalGlassAlpha = compositionLocalOf { 1f }

/**
 * Renders a glass-styled Box with the caller's shape and colors, then lays out content in an inner
 * Box so the decoration stays behind it.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(26.dp),
    tint: Color = MaterialTheme.colorScheme.primary,
    surface: Color = MaterialTheme.colorScheme.surface,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable BoxScope.() -> Unit
) {
    // 明暗模式按主题 surface 判断，而非传入的 surface。
    val isLight = MaterialTheme.colorScheme.surface.luminanceIsLight()
    // 由背景可见度旋钮驱动：t 钳到 [0.05,1] 永不为0。
    val t = LocalGlassAlpha.current.coerceIn(0.05f, 1f)
    // fill 不透明度按模式微定，再整体乘 t：t=1 等于原值；t 减则玻璃更透视。
    val fillBase = if (isLight) 0.86f else 0.66f
    // Worked example in light mode: t=1 gives fill 0.86 and a second gradient stop of 0.62; t=0.5
    // gives 0.43 and 0.31.
    val fill = fillBase * t
    // Modifier order matters here: shadow comes before clip so the shadow is not cut off, and clip
    // comes before background and drawBehind so the highlight circles centered outside the bounds
    // are trimmed to the shape. The gradient end is a fixed pixel offset, so on panels larger than
    // 620x980 px the last color fills the rest.
    Box(
        modifier = modifier
            .shadow(
                elevation = 20.dp,
                shape = shape,
                spotColor = Color.Black.copy(alpha = if (isLight) 0.16f else 0.44f),
                ambientColor = Color.Black.copy(alpha = if (isLight) 0.10f else 0.32f)
            )
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        surface.copy(alpha = fill),
                        surface.copy(alpha = fill * 0.72f),
                        tint.copy(alpha = 0.16f * t)
                    ),
                    start = Offset.Zero,
                    end = Offset(620f, 980f)
                )
            )
            .drawBehind {
                // Width and height are the draw area size in pixels, and every highlight below is
                // placed as a fraction of them.
                val w = size.width
                val h = size.height

                // Top-left sheen is a circle centered above the top edge, so only its lower part
                // shows. Its alpha scales by 0.5+0.5t and keeps at least half its strength: light
                // mode at t=0.05 gives 0.62x0.525, about 0.33.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.White.copy(alpha = (if (isLight) 0.62f else 0.20f) * (0.5f + 0.5f * t)),
                            Color.White.copy(alpha = 0.06f * t),
                            Color.Transparent
                        ),
                        center = Offset(w * 0.22f, -h * 0.10f),
                        radius = size.maxDimension * 0.62f
                    ),
                    radius = size.maxDimension * 0.62f,
                    center = Offset(w * 0.22f, -h * 0.10f)
                )

                // White band fading out over the top 34% of the height. In light mode at t=1 its
                // top alpha is 1.0x0.55=0.55, and at t=0.05 it is 0.43x0.55, about 0.24.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = (0.4f + 0.6f * t) * if (isLight) 0.55f else 0.24f),
                            Color.Transparent
                        ),
                        startY = 0f,
                        endY = h * 0.34f
                    ),
                    topLeft = Offset.Zero,
                    size = Size(w, h * 0.34f)
                )

                // Dark shade over the bottom 45%, from transparent at 55% of the height to black
                // at the bottom edge, deeper in dark mode.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = (if (isLight) 0.05f else 0.16f) * t)
                        ),
                        startY = h * 0.55f,
                        endY = h
                    ),
                    topLeft = Offset(0f, h * 0.55f),
                    size = Size(w, h * 0.45f)
                )

                // Tint glow centered beyond the bottom-right corner, at 88% width and 108% height,
                // so only its upper-left part tints the panel.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(tint.copy(alpha = 0.20f * t), Color.Transparent),
                        center = Offset(w * 0.88f, h * 1.08f),
                        radius = size.maxDimension * 0.72f
                    ),
                    radius = size.maxDimension * 0.72f,
                    center = Offset(w * 0.88f, h * 1.08f)
                )
            }
            .border(
                width = 1.2.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = if (isLight) 0.92f else 0.34f),
                        Color.White.copy(alpha = 0.10f * (0.4f + 0.6f * t)),
                        tint.copy(alpha = 0.34f * t)
                    ),
                    start = Offset.Zero,
                    end = Offset(520f, 760f)
                ),
                shape = shape
            )
    ) {
        // The padding sits inside the decorated box, so the fill and border surround it, and the
        // content lambda runs in this inner Box's scope.
        Box(Modifier.padding(contentPadding), content = content)
    }
}

/**
 * 灵动岛缩略图预览：一枚胶囊玻璃面板，内嵌 itemCount 个等尺寸图标槽。
 */
@Composable
fun FloatingDockPreview(modifier: Modifier = Modifier, itemCount: Int = 5) {
    val primary = MaterialTheme.colorScheme.primary
    // Full width with centered alignment keeps the panel sized to its row and centered
    // horizontally.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        GlassPanel(
            shape = RoundedCornerShape(30.dp),
            tint = primary,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // With the default five slots of 44dp each and 12dp gaps, the row is 268dp wide. The
            // 14dp side padding makes the capsule 296dp wide, and it is 68dp tall.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // An itemCount of zero or less draws no slots and leaves only the padded empty
                // capsule.
                repeat(itemCount) { IconSlot() }
            }
        }
    }
}

// 单个图标占位槽：圆角方块。
@Composable
private fun IconSlot() {
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.26f),
                        primary.copy(alpha = 0.14f),
                    )
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.50f),
                        Color.White.copy(alpha = 0.05f),
                    )
                ),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        // This Box has no content, so its size comes only from its 10dp padding, giving a 20dp
        // square. The outer 12dp padding brings each slot to 44dp.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(onSurface.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp, vertical = 10.dp),
        ) {}
    }
}

// 按感知亮度 (BT.601 权重) 判断颜色是否偏浅。
fun Color.luminanceIsLight(): Boolean =
    (red * 0.299f + green * 0.587f + blue * 0.114f) > 0.5f
