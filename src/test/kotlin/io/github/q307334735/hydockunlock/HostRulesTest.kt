/*
 * Pins down the rules behind the status card. It covers which HostStatus file is read and when a
 * report counts as seen or fresh. It checks how HostProbe classifies the launcher from the entries
 * in its APK. It also checks the conclusion Diagnostics writes for each kind.
 */
package io.github.q307334735.hydockunlock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.q307334735.hydockunlock.hook.HostKind
import io.github.q307334735.hydockunlock.hook.HostProbe
import io.github.q307334735.hydockunlock.util.Diagnostics
import io.github.q307334735.hydockunlock.util.HostStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun hostStatusParsesTheFirstCandidateAndAgesIt() {
        // With no file written, the report is unseen and names the primary path.
        val missing = HostStatus.read()
        assertFalse(missing.seen)
        assertEquals(HostStatus.primaryPath(), missing.path)

        val now = System.currentTimeMillis() / 1000
        // A current report under Download/HyDock is read when it is the only file.
        writeHostStatus("pid=77\ncapacity=9\nts=$now\n", "Download/HyDock")
        val download = HostStatus.read()
        assertTrue(download.canRead && download.seen && download.fresh)
        assertEquals(77, download.pid)
        assertEquals(9, download.capacity)

        // Documents wins over Download; an old ts is stale and a negative pid is not seen.
        writeHostStatus("pid=12\ncapacity=7\nts=${now - 60}\n")
        val stale = HostStatus.read()
        assertEquals(12, stale.pid)
        assertTrue(stale.seen)
        assertFalse(stale.fresh)
        // A negative pid makes the report unseen even with a current timestamp.
        writeHostStatus("pid=-1\ncapacity=7\nts=$now\n")
        assertFalse(HostStatus.read().seen)
    }

    @Test
    fun hostProbeTellsTheLauncherKindFromItsApk() {
        // With no launcher package installed, the kind is UNKNOWN.
        assertEquals(HostKind.UNKNOWN, HostProbe.inspect(ctx).kind)

        // Two top-level dex files give a Java launcher with dexCount 2.
        installPackage("com.miui.home", true, "classes.dex", "classes2.dex", "res/a.xml")
        val java = HostProbe.inspect(ctx)
        assertEquals(HostKind.JAVA_LAUNCHER, java.kind)
        assertEquals(2, java.dexCount)
        assertFalse(java.usesNativeRuntime)

        // A native library plus a dex only under assets gives NATIVE_NO_DEX; the asset dex does
        // not count.
        installPackage("com.miui.home", false, "lib/arm64-v8a/libapp.so", "assets/classes.dex")
        val native = HostProbe.inspect(ctx)
        assertEquals(HostKind.NATIVE_NO_DEX, native.kind)
        assertTrue(native.usesNativeRuntime)

        // A differently named .so with no top-level dex stays UNKNOWN.
        installPackage("com.miui.home", true, "lib/arm64-v8a/libapp_launcher.so")
        assertEquals(HostKind.UNKNOWN, HostProbe.inspect(ctx).kind)
    }

    @Test
    fun diagnosticsConcludesPerLauncherKind() {
        // Each classification gets its own conclusion sentence; the native report also opens with
        // the fixed header.
        assertTrue(Diagnostics.build(ctx).contains("未能判定桌面形态"))
        installPackage("com.miui.home", true, "classes.dex")
        assertTrue(Diagnostics.build(ctx).contains("桌面为 Java 实现，模块 Hook 可正常安装。"))
        installPackage("com.miui.home", false, "lib/arm64-v8a/libapp.so")
        val report = Diagnostics.build(ctx)
        assertTrue(report.startsWith("===== 底栏无界 诊断报告 ====="))
        assertTrue(report.contains("判定形态: 原生版桌面"))
        assertTrue(report.contains("因此没有 Java 方法可以被 Xposed 挂钩替换"))
    }
}
