/*
 * Works out which form the installed com.miui.home package takes, using its package info and a zip
 * scan of its apk. inspect reads the FLAG_HAS_CODE bit and the apk path. It then calls
 * countDexInApk and hasNativeLauncherLib, and each of them opens the apk on its own. The code flag
 * and dex count together choose the HostKind, while the native-library result is only reported. No
 * state is shared, and each failure path returns a value instead of throwing.
 */
package io.github.q307334735.hydockunlock.hook

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Log
import java.util.zip.ZipFile

/**
 * 通过 PackageManager 和 apk 内容探查桌面形态，不依赖 Xposed classloader。
 */
object HostProbe {

    private const val TAG = "HyDockUnlock"

    @JvmStatic
    fun inspect(ctx: Context?): HostInfo {
        if (ctx == null) {
            return HostInfo(HostKind.UNKNOWN, "unknown", false, 0, false, "no context")
        }
        // Declared outside the try so that a version already read still goes into the HostInfo
        // built by the catch branch.
        var version = "unknown"
        return try {
            val pm = ctx.packageManager
            val pi: PackageInfo = pm.getPackageInfo("com.miui.home", 0)
            version = pi.versionName ?: "unknown"
            val ai = pi.applicationInfo
                ?: return HostInfo(HostKind.UNKNOWN, version, false, 0, false, "no applicationInfo")
            val hasCode = (ai.flags and ApplicationInfo.FLAG_HAS_CODE) != 0
            val sourceDir = ai.sourceDir
            val dexCount = countDexInApk(sourceDir)
            val hasNative = hasNativeLauncherLib(sourceDir)
            // Only matching pairs are classified: hasCode=true with 0 dex entries, or
            // hasCode=false with 2, falls through to UNKNOWN.
            val kind = when {
                !hasCode && dexCount == 0 -> HostKind.NATIVE_NO_DEX
                hasCode && dexCount > 0 -> HostKind.JAVA_LAUNCHER
                else -> HostKind.UNKNOWN
            }
            val detail = buildString {
                append("apk=").append(sourceDir).append('\n')
                append("hasCode=").append(hasCode).append('\n')
                append("classes*.dex=").append(dexCount).append('\n')
                append("flutter/rust assets=").append(hasNative)
            }
            HostInfo(kind, version, hasCode, dexCount, hasNative, detail)
        } catch (e: Throwable) {
            Log.e(TAG, "inspect failed", e)
            HostInfo(HostKind.UNKNOWN, version, false, 0, false, e.toString())
        }
    }

    @JvmStatic
    fun countDexInApk(path: String?): Int {
        if (path.isNullOrEmpty()) return 0
        return try {
            ZipFile(path).use { zf ->
                var n = 0
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val name = entries.nextElement().name
                    // Counts names such as classes.dex and classes2.dex at the apk root; a missing
                    // or unreadable apk yields 0 through the catch.
                    if (name.startsWith("classes") && name.endsWith(".dex")) n++
                }
                n
            }
        } catch (_: Throwable) {
            0
        }
    }

    @JvmStatic
    fun hasNativeLauncherLib(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        return try {
            ZipFile(path).use { zf ->
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val n = entries.nextElement().name
                    // Returns at the first entry whose path ends in either library name; use still
                    // closes the zip on this early return.
                    if (n.endsWith("libapp.so") || n.endsWith("libapp_launcher.so")) return true
                }
                false
            }
        } catch (_: Throwable) {
            false
        }
    }
}
