/*
 * Derives a Material 3 light or dark ColorScheme from a single ARGB seed colour. schemeFrom
 * converts the seed to OKLCh, keeps its hue and chroma, and builds six Palette objects; each holds
 * 13 precomputed ARGB colours, one per entry of TONES at the same index. light and dark then read
 * those palettes through Palette.tone, which snaps any requested tone to the nearest precomputed
 * one. All colour math is the OKLab transform in both directions, with the sRGB transfer curve
 * applied at each end and out-of-range channels clamped.
 */
package io.github.q307334735.hydockunlock.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 最小化 Monet：seed → OKLCh → 6 个 tonal palette → 映射 M3 角色。
 * 只预生成 13 档色调（0/10/20/30/40/50/60/70/80/90/95/99/100），不做全档。
 */
object Monet {

    /** 默认 seed：#5B6CFF */
    const val DEFAULT_SEED: Int = 0xFF5B6CFF.toInt()

    /** 预生成的色调档位 */
    private val TONES = intArrayOf(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 95, 99, 100)

    /** 从 seed 生成所有需要的 palette。 */
    fun schemeFrom(seed: Int): Scheme {
        // Only the seed's hue and chroma are used; its lightness and alpha byte are dropped. For a
        // grey seed the chroma is near 0, so the clamps below lift it to 0.08 for primary, 0.03
        // for secondary and 0.05 for tertiary, and the hue is whatever atan2 returns for tiny a
        // and b values.
        val seedOklch = srgbToOklch(seed)
        val h = seedOklch[2]
        val c = seedOklch[1]

        // Primary：保留 seed 色相；chroma 夹到 [0.08, 0.20]，避免过灰或过艳
        val primary = palette(h, c.coerceIn(0.08f, 0.20f))
        // Secondary：相邻偏移（+8°），chroma 大幅压低
        val secondary = palette(h + 8f, (c * 0.45f).coerceIn(0.03f, 0.09f))
        // Tertiary：偏移 +60°，chroma 中等
        val tertiary = palette(h + 60f, (c * 0.7f).coerceIn(0.05f, 0.14f))
        // Neutral：取 seed 色相但几乎无彩度
        val neutral = palette(h, 0.008f)
        val neutralVariant = palette(h, 0.02f)
        // Error：固定红色相 + 固定 chroma
        val error = palette(28f, 0.16f)

        return Scheme(primary, secondary, tertiary, neutral, neutralVariant, error)
    }

    /**
     * Light roles put accents at tone 40 with content at 100, and containers at 90 with content at
     * 10. dark mirrors this with accents at 80 over 20 and containers at 30 under 90.
     */
    fun light(s: Scheme): ColorScheme = lightColorScheme(
        primary = s.primary.tone(40),
        onPrimary = s.primary.tone(100),
        primaryContainer = s.primary.tone(90),
        onPrimaryContainer = s.primary.tone(10),
        inversePrimary = s.primary.tone(80),

        secondary = s.secondary.tone(40),
        onSecondary = s.secondary.tone(100),
        secondaryContainer = s.secondary.tone(90),
        onSecondaryContainer = s.secondary.tone(10),

        tertiary = s.tertiary.tone(40),
        onTertiary = s.tertiary.tone(100),
        tertiaryContainer = s.tertiary.tone(90),
        onTertiaryContainer = s.tertiary.tone(10),

        background = s.neutral.tone(99),
        onBackground = s.neutral.tone(10),
        surface = s.neutral.tone(99),
        onSurface = s.neutral.tone(10),
        surfaceVariant = s.neutralVariant.tone(90),
        onSurfaceVariant = s.neutralVariant.tone(30),

        inverseSurface = s.neutral.tone(20),
        inverseOnSurface = s.neutral.tone(95),

        error = s.error.tone(40),
        onError = s.error.tone(100),
        errorContainer = s.error.tone(90),
        onErrorContainer = s.error.tone(10),

        outline = s.neutralVariant.tone(50),
        outlineVariant = s.neutralVariant.tone(80),

        surfaceContainer = s.neutral.tone(94),
        surfaceContainerHigh = s.neutral.tone(92),
        surfaceContainerHighest = s.neutral.tone(90),
        surfaceContainerLow = s.neutral.tone(96),
        surfaceContainerLowest = s.neutral.tone(100),
    )

    fun dark(s: Scheme): ColorScheme = darkColorScheme(
        primary = s.primary.tone(80),
        onPrimary = s.primary.tone(20),
        primaryContainer = s.primary.tone(30),
        onPrimaryContainer = s.primary.tone(90),
        inversePrimary = s.primary.tone(40),

        secondary = s.secondary.tone(80),
        onSecondary = s.secondary.tone(20),
        secondaryContainer = s.secondary.tone(30),
        onSecondaryContainer = s.secondary.tone(90),

        tertiary = s.tertiary.tone(80),
        onTertiary = s.tertiary.tone(20),
        tertiaryContainer = s.tertiary.tone(30),
        onTertiaryContainer = s.tertiary.tone(90),

        background = s.neutral.tone(10),
        onBackground = s.neutral.tone(90),
        surface = s.neutral.tone(10),
        onSurface = s.neutral.tone(90),
        surfaceVariant = s.neutralVariant.tone(30),
        onSurfaceVariant = s.neutralVariant.tone(80),

        inverseSurface = s.neutral.tone(90),
        inverseOnSurface = s.neutral.tone(20),

        error = s.error.tone(80),
        onError = s.error.tone(20),
        errorContainer = s.error.tone(30),
        onErrorContainer = s.error.tone(90),

        outline = s.neutralVariant.tone(60),
        outlineVariant = s.neutralVariant.tone(30),

        surfaceContainer = s.neutral.tone(16),
        surfaceContainerHigh = s.neutral.tone(20),
        surfaceContainerHighest = s.neutral.tone(24),
        surfaceContainerLow = s.neutral.tone(12),
        surfaceContainerLowest = s.neutral.tone(4),
    )

    // ============ 内部：单个 tonal palette ============

    data class Palette(val tones: IntArray) {
        // A linear scan keeps the first index with the smallest distance, so a tie goes to the
        // lower tone: tone(15) returns the 10 entry. Values between stops collapse together. For
        // example, 92 and 90 both give 90, 94 and 96 both give 95, and 16, 20 and 24 all give 20,
        // so several surfaceContainer roles share one colour. Any t outside 0..100 snaps to 0 or
        // 100.
        fun tone(t: Int): Color {
            // 找最接近的预生成 tone（不在 TONES 里的数取最近一档）
            var best = 0
            var bestDist = Int.MAX_VALUE
            for (i in TONES.indices) {
                val d = abs(TONES[i] - t)
                if (d < bestDist) { bestDist = d; best = i }
            }
            // This relies on tones having the same length and order as TONES, which palette builds
            // by index.
            return Color(tones[best])
        }
    }

    class Scheme(
        val primary: Palette,
        val secondary: Palette,
        val tertiary: Palette,
        val neutral: Palette,
        val neutralVariant: Palette,
        val error: Palette,
    )

    /**
     * 从色相 hDeg + 固定 chroma 生成 13 档 tone 的 palette。
     * tone 轴用 OKLCh 的 L 做亮度（0→0, 100→1），在多个 L 下分别反解 RGB，
     * 高 tone 下 RGB 会自然夹到窄色域，视觉上"转白"——这是 M3 tonal palette 的预期行为。
     */
    private fun palette(hDeg: Float, chroma: Float): Palette {
        /**
         * Tone maps linearly to OKLab L, so tone 50 means L 0.5. A fixed chroma at very high or
         * very low L often falls outside sRGB and is clamped channel by channel in oklchToSrgb.
         */
        return Palette(IntArray(TONES.size) { i ->
            val lTarget = TONES[i] / 100f
            oklchToSrgb(lTarget, chroma, hDeg)
        })
    }

    // ============ OKLCh ↔ sRGB 互转 ============

    private fun srgbToOklch(argb: Int): FloatArray {
        // Alpha is ignored, and each channel is normalised to the range 0..1.
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f

        val lr = srgbToLinear(r)
        val lg = srgbToLinear(g)
        val lb = srgbToLinear(b)

        // Linear sRGB is converted to the LMS cone response, then cube-rooted, then mixed into
        // OKLab L, a and b. The cube root is safe here because each input lies in 0..1.
        val l = 0.4122214708f * lr + 0.5363325363f * lg + 0.0514459929f * lb
        val m = 0.2119034982f * lr + 0.6806995451f * lg + 0.1073969566f * lb
        val s = 0.0883024619f * lr + 0.2817188376f * lg + 0.6299787005f * lb

        val lp = cbrt(l); val mp = cbrt(m); val sp = cbrt(s)

        val L = 0.2104542553f * lp + 0.7936177850f * mp - 0.0040720468f * sp
        val A = 1.9779984951f * lp - 2.4285922050f * mp + 0.4505937099f * sp
        val B = 0.0259040371f * lp + 0.7827717662f * mp - 0.8086757660f * sp

        // Chroma is the radius and hue the angle of the a/b vector. atan2 yields -180..180
        // degrees, so negative hues are shifted into 0..360.
        val C = sqrt(A * A + B * B)
        var H = Math.toDegrees(atan2(B, A).toDouble()).toFloat()
        if (H < 0f) H += 360f
        return floatArrayOf(L, C, H)
    }

    private fun oklchToSrgb(L: Float, C: Float, hDeg: Float): Int {
        // This reverses srgbToOklch: polar hue and chroma become a and b, OKLab becomes cubed LMS,
        // and LMS becomes linear sRGB. A hue above 360, as produced by h + 60, needs no wrapping
        // because cos and sin are periodic.
        val h = Math.toRadians(hDeg.toDouble())
        val a = (C * cos(h)).toFloat()
        val b = (C * sin(h)).toFloat()

        val lp = L + 0.3963377774f * a + 0.2158037573f * b
        val mp = L - 0.1055613458f * a - 0.0638541728f * b
        val sp = L - 0.0894841775f * a - 1.2914855480f * b

        val l = lp * lp * lp
        val m = mp * mp * mp
        val s = sp * sp * sp

        var r = +4.0767416621f * l - 3.3077115913f * m + 0.2309699292f * s
        var g = -1.2684380046f * l + 2.6097574011f * m - 0.3413193965f * s
        var blin = -0.0041960863f * l - 0.7034186147f * m + 1.7076147010f * s

        // linearToSrgb clamps before taking the power, so a negative out-of-gamut component never
        // reaches pow with a fractional exponent.
        r = linearToSrgb(r); g = linearToSrgb(g); blin = linearToSrgb(blin)

        // Adding 0.5 before truncating rounds to the nearest value, so 0.5 becomes 128. The packed
        // result is always fully opaque.
        val ri = (r.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        val gi = (g.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        val bi = (blin.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
    }

    /**
     * This is the piecewise sRGB decoding curve: a linear segment below 0.04045 and a 2.4 power
     * above it.
     */
    private fun srgbToLinear(v: Float): Float =
        if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)

    private fun linearToSrgb(v: Float): Float {
        val c = v.coerceIn(0f, 1f)
        return if (c <= 0.0031308f) c * 12.92f else 1.055f * c.pow(1f / 2.4f) - 0.055f
    }
}
