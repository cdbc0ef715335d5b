/*
 * Gathers the app's device actions: restarting the launcher through su and watching HostStatus for
 * a new process, and opening LSPosed, links and the all-files-access settings page. Failures end
 * in a toast or are dropped, never thrown. Every startActivity call adds FLAG_ACTIVITY_NEW_TASK
 * because the given Context need not be an Activity.
 */
package io.github.q307334735.hydockunlock.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import io.github.q307334735.hydockunlock.util.HostStatus
import io.github.q307334735.hydockunlock.util.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object LauncherBridge {

    private const val PKG_LSPOSED = "org.lsposed.manager"

    /**
     * Waits up to 12 polls of 700 ms (about 8.4 s) after the stop command and returns a message
     * for the caller to show. The first status read must come before the force-stop so that the
     * old pid can be compared.
     */
    suspend fun restartLauncher(ctx: Context): String {
        val before = HostStatus.read()
        Prefs.putInt(ctx, Prefs.KEY_RESTART_TOKEN, Prefs.restartToken(ctx) + 1)
        withContext(Dispatchers.IO) { suQuiet("am force-stop com.miui.home") }

        // Poll the hooked launcher's reported status until a new process shows up
        for (i in 0 until 12) {
            delay(700)
            val after = HostStatus.read()
            // A seen, positive pid that differs from the one read before means a new launcher
            // process, for example 2150 before and 3318 after.
            if (after.seen && after.pid > 0 && after.pid != before.pid) {
                return "桌面已重启（新进程 ${after.pid}）"
            }
            // With no pid before (0), any seen positive pid counts as the restart.
            if (before.pid == 0 && after.seen && after.pid > 0) {
                return "桌面已重启（进程 ${after.pid}）"
            }
        }

        // Reached only when no poll matched; the wording names the scope more firmly when
        // all-files access is granted.
        return if (HostStatus.hasAllFilesAccess()) {
            "已发送重启请求，但未检测到桌面重启，请检查 LSPosed 作用域是否勾选「系统桌面」"
        } else {
            "已发送重启请求。若桌面没有反应，请确认 LSPosed 已勾选「系统桌面」作用域"
        }
    }

    fun openLsposed(ctx: Context) {
        val pm = ctx.packageManager
        val target = Intent(Intent.ACTION_MAIN).apply {
            setPackage(PKG_LSPOSED)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // An ACTION_MAIN intent limited to the LSPosed package is tried first, then the package's
        // launch intent. The toast appears only when both fail or no launch intent exists.
        if (tryStart(ctx, target)) return

        val launch = pm.getLaunchIntentForPackage(PKG_LSPOSED)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (launch != null && tryStart(ctx, launch)) return

        toast(ctx, "未安装 LSPosed 管理器")
    }

    fun openUrl(ctx: Context, url: String) {
        if (url.isBlank()) {
            toast(ctx, "链接待填写")
            return
        }
        try {
            // mailto: links go through ACTION_SENDTO and everything else through ACTION_VIEW. Any
            // failure, such as no app handling the intent, ends in a toast naming the link.
            val intent = if (url.startsWith("mailto:")) {
                Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            toast(ctx, "无法打开链接：$url")
        }
    }

    /**
     * Tries the per-app page with a package: URI first, then the general all-files list, and
     * toasts only if both throw.
     */
    fun requestAllFilesAccess(ctx: Context) {
        try {
            val i = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:${ctx.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
        } catch (_: Throwable) {
            try {
                val i = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(i)
            } catch (_: Throwable) {
                toast(ctx, "无法打开权限设置页")
            }
        }
    }

    fun copyToClipboard(ctx: Context, label: String, text: String) {
        try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText(label, text))
            toast(ctx, "已复制")
        } catch (_: Throwable) {
        }
    }

    private fun suQuiet(cmd: String) {
        // waitFor blocks the calling thread until su exits, so callers run it off the main thread;
        // any failure, including a missing su, is ignored.
        try { Runtime.getRuntime().exec(arrayOf("su", "-c", cmd)).waitFor() } catch (_: Throwable) {}
    }

    private fun tryStart(ctx: Context, i: Intent): Boolean {
        return try { ctx.startActivity(i); true } catch (_: Throwable) { false }
    }

    private fun toast(ctx: Context, msg: String) {
        try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}
    }
}
