/*
 * Stores module settings in a private SharedPreferences file and mirrors three of them into
 * plain-text bridge files for the launcher host. Each write commits synchronously, then loosens
 * permissions on the prefs XML, then rewrites the bridge files, so both the XML and the text files
 * carry the committed value. Readers clamp stored ints to the declared ranges, except themeMode
 * and restartToken, which return the stored value unchanged.
 */
package io.github.q307334735.hydockunlock.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File

/**
 * 配置中心：本模块 UI 写入 shared_prefs，并同步成 key=value 文本桥文件供宿主读取。
 */
object Prefs {

    // ── 包名常量 ──────────────────────────
    /** 模块自身包名。 */
    const val PKG_SELF = "io.github.sampleuser.hydockunlock"

    /** 宿主/目标进程包名（MIUI/HyperOS 桌面）。 */
    const val PKG_LAUNCHER = "com.miui.home"

    // ── 配置键 ──
    const val KEY_ENABLE = "enable"
    const val KEY_MAX_COUNT = "dock_max_count"
    const val KEY_RESTART_TOKEN = "restart_token"
    const val KEY_THEME_MODE = "theme_mode"
    const val KEY_GLASS_BG = "glass_alpha_bg"
    const val KEY_GLASS_BG_BLUR = "glass_bg_blur"
    const val KEY_GLASS_PAGE = "glass_alpha_page"
    const val KEY_GLASS_DOCK = "glass_alpha_dock"

    // 主题取值：0=跟随系统 1=亮色 2=暗色
    const val THEME_FOLLOW = 0
    const val THEME_LIGHT = 1
    const val THEME_DARK = 2

    // 毛玻璃透明度范围（百分比）。
    const val MIN_GLASS_ALPHA = 15
    const val MAX_GLASS_ALPHA = 100

    // 背景毛玻璃默认透明度。
    const val DEFAULT_GLASS_BG = 45

    // 背景模糊羽化压暗百分比：0=不模糊，可调 0~40。
    const val DEFAULT_BG_BLUR = 14
    const val MIN_BG_BLUR = 0
    const val MAX_BG_BLUR = 40

    // 页面/底栏毛玻璃默认透明度。
    const val DEFAULT_GLASS_PAGE = 74
    const val DEFAULT_GLASS_DOCK = 88

    // 滑块范围
    const val MIN_MAX_COUNT = 4
    const val MAX_MAX_COUNT = 12
    const val DEFAULT_MAX_COUNT = 6

    /**
     * Serves both as the preferences name and, with ".xml" appended, as the file that
     * makeHostReadable checks and chmods.
     */
    const val NAME = "hydock_config"

    // 外部存储根目录下额外写入桥文件的公共子目录。
    private val PUBLIC_SUBDIRS = listOf("Documents/HyDock", "Download/HyDock")

    fun get(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * commit rather than apply, so the XML is on disk before makeHostReadable tests for it and
     * publishToHost re-reads the values.
     */
    fun putBoolean(ctx: Context, key: String, value: Boolean) {
        get(ctx).edit().putBoolean(key, value).commit()
        makeHostReadable(ctx)
        publishToHost(ctx)
    }

    fun putInt(ctx: Context, key: String, value: Int) {
        get(ctx).edit().putInt(key, value).commit()
        makeHostReadable(ctx)
        publishToHost(ctx)
    }

    /**
     * 把当前配置写成 key=value 纯文本桥文件（enable、dock_max_count、restart_token 三项）。
     * 写多处：应用私有 externalFilesDir + 外部存储下的公共 Documents/Download 子目录。
     * 任何失败都被忽略。
     */
    fun publishToHost(ctx: Context) {
        runCatching {
            // Example: enabled, with 8 stored and token 3, gives
            // "enable=1\ndock_max_count=8\nrestart_token=3\n". maxCount is clamped, so a stored 20
            // is written as 12.
            val content = buildString {
                append("enable=").append(if (isEnabled(ctx)) 1 else 0).append('\n')
                append("dock_max_count=").append(maxCount(ctx)).append('\n')
                append("restart_token=").append(restartToken(ctx)).append('\n')
            }
            // 应用私有外部路径
            ctx.getExternalFilesDir(null)?.let { dir ->
                if (!dir.exists()) dir.mkdirs()
                writeConfig(File(dir, "hydock_config.txt"), content)
            }
            // 外部存储根下的公共子目录
            Environment.getExternalStorageDirectory()?.let { root ->
                for (sub in PUBLIC_SUBDIRS) {
                    val f = if (sub.isEmpty()) {
                        File(root, "hydock_config.txt")
                    } else {
                        File(File(root, sub), "hydock_config.txt")
                    }
                    writeConfig(f, content)
                }
            }
        }
    }

    private fun writeConfig(f: File, text: String) {
        runCatching {
            // Creates missing parents, such as the HyDock folder, on the first write.
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // Replaces the whole file each time, so removed keys never linger.
            f.writeText(text)
            // 让宿主侧可读。
            f.setReadable(true, false)
        }
    }

    /**
     * 给宿主侧读取放权：shared_prefs 的 xml 文件存在时，
     * 对数据目录、shared_prefs 目录做 `chmod 751`，对 xml 文件做 `chmod 644`。
     * 失败时忽略。
     */
    fun makeHostReadable(ctx: Context) {
        runCatching {
            // This return leaves makeHostReadable itself, so nothing is chmodded when dataDir is
            // null.
            val appData = ctx.dataDir ?: return
            val sp = File(appData, "shared_prefs")
            val xmlFile = File(sp, "$NAME.xml")
            // Permissions change only once the XML exists, so this has effect only after some
            // commit has created the file.
            if (xmlFile.exists()) {
                chmod(appData.path, "751")   // dataDir 目录：所有者 rwx，组 r-x，其他 --x
                chmod(sp.path, "751")        // shared_prefs 目录：同上
                chmod(xmlFile.path, "644")   // xml 文件：所有者 rw，组/其他 r
            }
        }
    }

    private fun chmod(path: String, perm: String) {
        runCatching {
            // waitFor blocks until chmod exits, so the three calls run in order. The exit code is
            // not checked.
            Runtime.getRuntime().exec(arrayOf("chmod", perm, path)).waitFor()
        }
    }

    /** 写齐缺失的默认值，保证 shared_prefs 文件存在且键齐全，再放权并同步桥文件。 */
    fun ensureFile(ctx: Context) {
        val sp = get(ctx)
        val e = sp.edit()
        // Only absent keys are filled, so existing user values are kept. All defaults go out in
        // one commit.
        if (!sp.contains(KEY_MAX_COUNT)) e.putInt(KEY_MAX_COUNT, DEFAULT_MAX_COUNT)
        if (!sp.contains(KEY_ENABLE)) e.putBoolean(KEY_ENABLE, true)
        if (!sp.contains(KEY_RESTART_TOKEN)) e.putInt(KEY_RESTART_TOKEN, 0)
        e.commit()
        makeHostReadable(ctx)
        publishToHost(ctx)
    }

    fun isEnabled(ctx: Context): Boolean = get(ctx).getBoolean(KEY_ENABLE, true)

    /**
     * Example: a stored 2 reads as 4, and a stored 20 reads as 12.
     */
    fun maxCount(ctx: Context): Int =
        get(ctx).getInt(KEY_MAX_COUNT, DEFAULT_MAX_COUNT).coerceIn(MIN_MAX_COUNT, MAX_MAX_COUNT)

    fun restartToken(ctx: Context): Int = get(ctx).getInt(KEY_RESTART_TOKEN, 0)

    /**
     * Not clamped: any stored int comes back as is, with THEME_FOLLOW only when the key is absent.
     */
    fun themeMode(ctx: Context): Int = get(ctx).getInt(KEY_THEME_MODE, THEME_FOLLOW)

    /** 背景毛玻璃透明度百分比。 */
    fun glassBgPercent(ctx: Context): Int =
        get(ctx).getInt(KEY_GLASS_BG, DEFAULT_GLASS_BG).coerceIn(MIN_GLASS_ALPHA, MAX_GLASS_ALPHA)

    /** 背景模糊羽化压暗百分比（0=不模糊）。 */
    fun glassBgBlur(ctx: Context): Int =
        get(ctx).getInt(KEY_GLASS_BG_BLUR, DEFAULT_BG_BLUR).coerceIn(MIN_BG_BLUR, MAX_BG_BLUR)

    /** 页面毛玻璃透明度 0~1。 */
    fun glassPageAlpha(ctx: Context): Float =
        get(ctx).getInt(KEY_GLASS_PAGE, DEFAULT_GLASS_PAGE).coerceIn(MIN_GLASS_ALPHA, MAX_GLASS_ALPHA) / 100f

    /** 底栏毛玻璃透明度 0~1。 */
    fun glassDockAlpha(ctx: Context): Float =
        get(ctx).getInt(KEY_GLASS_DOCK, DEFAULT_GLASS_DOCK).coerceIn(MIN_GLASS_ALPHA, MAX_GLASS_ALPHA) / 100f

    /** 页面毛玻璃原始百分比（未换算成 0~1）。 */
    fun glassPagePercent(ctx: Context): Int =
        get(ctx).getInt(KEY_GLASS_PAGE, DEFAULT_GLASS_PAGE).coerceIn(MIN_GLASS_ALPHA, MAX_GLASS_ALPHA)

    /** 底栏毛玻璃原始百分比（未换算成 0~1）。 */
    fun glassDockPercent(ctx: Context): Int =
        get(ctx).getInt(KEY_GLASS_DOCK, DEFAULT_GLASS_DOCK).coerceIn(MIN_GLASS_ALPHA, MAX_GLASS_ALPHA)
}
