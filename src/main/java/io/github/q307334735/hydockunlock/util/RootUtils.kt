/*
 * Works out how far the device is rooted and packs the result into a Status for display. detect
 * checks su binary paths and root directories on disk, looks up root-manager and LSPosed packages
 * through PackageManager, then runs su to confirm real root. It derives a message and a hint from
 * those flags. Each helper catches every Throwable and returns false or null, so a failed probe
 * counts as "not found".
 */
package io.github.q307334735.hydockunlock.util

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * ROOT 环境检测工具。
 *
 * 分三层判断：
 * 1. 实际权限：是否真的能以 su 执行命令（uid=0）
 * 2. 环境证据：su 二进制、/data/adb 目录、Magisk/KernelSU 管理器包
 * 3. 框架：LSPosed 管理器是否已安装
 */
object RootUtils {

    data class Status(
        val rootGranted: Boolean,
        val rootEnvironment: Boolean,
        val suBinaryFound: Boolean,
        val adbDirFound: Boolean,
        val managerName: String?,
        val managerPackage: String?,
        val lsposedInstalled: Boolean,
        val launcherFound: Boolean,
        val message: String,
        val hint: String,
    )

    private val MAGISK_PKGS = listOf(
        "com.topjohnwu.magisk", "io.github.huskydg.magisk",
        "com.bmax.apatch", "me.bmax.apatch",
    )

    private val KSU_PKGS = listOf(
        "me.weishu.kernelsu", "com.rifsxd.ksunext",
        "me.garfieldhan.apatch.next",
    )

    private val LSPOSED_PKGS = listOf(
        "org.lsposed.manager",
    )

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/su/bin/su", "/system/sbin/su", "/vendor/bin/su",
        "/debug_ramdisk/su", "/data/adb/ksu/bin/su",
    )

    private val ROOT_DIRS = listOf(
        "/data/adb", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/modules",
    )

    fun detect(ctx: Context): Status {
        val pm = ctx.packageManager

        val suFound = SU_PATHS.any { safeExists(it) }
        val adbFound = ROOT_DIRS.any { safeExists(it) }

        /**
         * Takes the first package, Magisk list before KernelSU list, whose label resolves, as a
         * package-to-label pair; null if none is installed.
         */
        val manager = (MAGISK_PKGS + KSU_PKGS).firstNotNullOfOrNull { pkg ->
            appLabel(pm, pkg)?.let { pkg to it }
        }

        val lsposed = LSPOSED_PKGS.any { appLabel(pm, it) != null }

        /**
         * readText blocks until the su process closes its output, so detect waits as long as su
         * runs.
         */
        val granted = tryExecSu()

        /**
         * One piece of evidence is enough: with su denied and only /data/adb present, env is true
         * and the message is the "not authorized" branch.
         */
        val env = granted || lsposed || manager != null || suFound || adbFound
        val launcher = appLabel(pm, "com.miui.home") != null

        /**
         * The first matching branch wins, so once root is granted the manager name never appears
         * in the message.
         */
        val message = when {
            granted && lsposed -> "已获得 ROOT 权限 · LSPosed 框架已安装"
            granted -> "已获得 ROOT 权限 · 未检测到 LSPosed 框架"
            lsposed -> "检测到 ROOT 环境 · 已安装 LSPosed 框架"
            manager != null -> "检测到 ROOT 环境 · 管理工具：${manager.second}"
            env -> "检测到 ROOT 环境，但本应用未获得授权"
            else -> "未检测到 ROOT 环境"
        }

        /**
         * env is tested before lsposed and launcher, so a device with no root evidence gets the
         * flash-root hint even if the launcher is missing.
         */
        val hint = when {
            !env -> "本模块依赖 ROOT + LSPosed，请先刷入 Magisk / KernelSU 并安装 LSPosed。"
            !lsposed -> "已 ROOT，但未检测到 LSPosed 框架，请先安装 LSPosed。"
            !launcher -> "未找到系统桌面 com.miui.home，模块可能不适用当前设备。"
            else -> "请打开 LSPosed 管理器，在「模块」中启用本模块并勾选系统桌面 com.miui.home，然后重启桌面。"
        }

        return Status(
            rootGranted = granted,
            rootEnvironment = env,
            suBinaryFound = suFound,
            adbDirFound = adbFound,
            managerName = manager?.second,
            managerPackage = manager?.first,
            lsposedInstalled = lsposed,
            launcherFound = launcher,
            message = message,
            hint = hint,
        )
    }

    private fun safeExists(p: String): Boolean = try {
        File(p).exists()
    } catch (e: Throwable) {
        false
    }

    private fun tryExecSu(): Boolean = try {
        val proc = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
        val output = proc.inputStream.bufferedReader().readText()
        proc.waitFor()
        // Only "uid=0" in su's output counts; the exit code from waitFor is ignored.
        output.contains("uid=0")
    } catch (e: Throwable) {
        false
    }

    private fun appLabel(pm: PackageManager, pkg: String): String? = try {
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: Throwable) {
        null
    }
}
