/*
 * Reads the module's own APK as a zip to list the scope packages it declares, and resolves package
 * display names and install state through the package manager. Every lookup turns a failure into a
 * fallback: an empty list, the package name, or false.
 */
package io.github.q307334735.hydockunlock.util

import android.content.Context
import java.util.zip.ZipFile

/**
 * 从本模块 APK 的 `META-INF/xposed/scope.list` 读出声明的作用域：
 * 逐行去空白，忽略空行与 `#` 开头的注释行。读取失败时返回空列表。
 */
object ModuleScopes {

    private const val ENTRY = "META-INF/xposed/scope.list"

    fun declared(ctx: Context): List<String> = runCatching {
        // With no applicationInfo or sourceDir, the result is an empty list and no zip is opened.
        val apk = ctx.applicationInfo?.sourceDir ?: return@runCatching emptyList<String>()
        ZipFile(apk).use { zip ->
            val e = zip.getEntry(ENTRY) ?: return@runCatching emptyList<String>()
            zip.getInputStream(e).bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .toList()
            }
        }
    }.getOrDefault(emptyList())

    /** 应用显示名；系统框架 / 系统桌面特殊命名，其余从包管理器取标签，取不到回退包名。 */
    fun displayName(ctx: Context, pkg: String): String = when (pkg) {
        "android" -> "系统框架"
        "com.miui.home" -> "系统桌面"
        else -> appLabel(ctx, pkg) ?: pkg
    }

    /**
     * getApplicationInfo throws when the package cannot be resolved, so reaching true means it
     * exists; any exception gives false.
     */
    fun isInstalled(ctx: Context, pkg: String): Boolean = runCatching {
        ctx.packageManager.getApplicationInfo(pkg, 0)
        true
    }.getOrDefault(false)

    private fun appLabel(ctx: Context, pkg: String): String? = runCatching {
        val pm = ctx.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrNull()
}
