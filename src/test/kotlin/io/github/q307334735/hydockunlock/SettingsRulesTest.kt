/*
 * Checks the rules of the settings layer. First, how Prefs clamps values and the bridge-file text
 * it publishes. Then, how ModuleScopes reads scope.list from the module APK and names packages.
 * Last, which message and hint RootUtils picks as LSPosed, the launcher and a manager package are
 * installed in turn.
 */
package io.github.q307334735.hydockunlock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.q307334735.hydockunlock.util.ModuleScopes
import io.github.q307334735.hydockunlock.util.Prefs
import io.github.q307334735.hydockunlock.util.RootUtils
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun prefsClampAndPublishTheBridgeFile() {
        // ensureFile writes the defaults (enabled, six icons, token 0) to the bridge file and to
        // hydock_config.txt in the app's external files directory.
        Prefs.ensureFile(ctx)
        val expected = "enable=1\ndock_max_count=6\nrestart_token=0\n"
        assertEquals(expected, bridgeFile().readText())
        assertEquals(expected, File(ctx.getExternalFilesDir(null), "hydock_config.txt").readText())

        // 20 is above the range and is published as 12; the enable line follows the boolean.
        Prefs.putInt(ctx, Prefs.KEY_MAX_COUNT, 20)
        Prefs.putBoolean(ctx, Prefs.KEY_ENABLE, false)
        assertEquals("enable=0\ndock_max_count=12\nrestart_token=0\n", bridgeFile().readText())
        // 2 is below the range and reads back as 4.
        Prefs.putInt(ctx, Prefs.KEY_MAX_COUNT, 2)
        assertEquals(4, Prefs.maxCount(ctx))

        // A card value of 5 rises to 15 (alpha 0.15) and a blur of 90 is capped at MAX_BG_BLUR,
        // while the untouched dock value keeps its default.
        Prefs.putInt(ctx, Prefs.KEY_GLASS_PAGE, 5)
        Prefs.putInt(ctx, Prefs.KEY_GLASS_BG_BLUR, 90)
        assertEquals(0.15f, Prefs.glassPageAlpha(ctx))
        assertEquals(15, Prefs.glassPagePercent(ctx))
        assertEquals(Prefs.MAX_BG_BLUR, Prefs.glassBgBlur(ctx))
        assertEquals(Prefs.DEFAULT_GLASS_DOCK, Prefs.glassDockPercent(ctx))
    }

    @Test
    fun moduleScopesReadTheDeclaredList() {
        // Unchanged, the app's own APK declares the framework and the launcher.
        assertEquals(listOf("android", "com.miui.home"), ModuleScopes.declared(ctx))

        // A test APK whose list holds a comment, a blank line and a padded name yields only the
        // trimmed name.
        val apk = Files.createTempFile("module", ".apk").toFile()
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("META-INF/xposed/scope.list"))
            it.write("# scopes\n\n  com.example.app  \n".toByteArray())
        }
        ctx.applicationInfo.sourceDir = apk.path
        assertEquals(listOf("com.example.app"), ModuleScopes.declared(ctx))
        // An APK path that cannot be opened yields an empty list instead of an error.
        ctx.applicationInfo.sourceDir = "/nonexistent.apk"
        assertEquals(emptyList<String>(), ModuleScopes.declared(ctx))

        installPackage("com.example.app")
        // "android" gets a fixed Chinese name; the other installed package here falls back to its
        // package name.
        assertEquals("系统框架", ModuleScopes.displayName(ctx, "android"))
        assertEquals("com.example.app", ModuleScopes.displayName(ctx, "com.example.app"))
        assertEquals(true, ModuleScopes.isInstalled(ctx, "com.example.app"))
        assertEquals(false, ModuleScopes.isInstalled(ctx, "com.example.other"))
    }

    // CI runs as root, where su -c id answers uid=0, so root counts as granted here.
    @Test
    fun rootUtilsOrderMessagesAndHints() {
        val bare = RootUtils.detect(ctx)
        assertEquals("已获得 ROOT 权限 · 未检测到 LSPosed 框架", bare.message)
        assertEquals("已 ROOT，但未检测到 LSPosed 框架，请先安装 LSPosed。", bare.hint)

        // Once LSPosed is installed, the missing launcher becomes the hint.
        installPackage("org.lsposed.manager")
        val noLauncher = RootUtils.detect(ctx)
        assertEquals("已获得 ROOT 权限 · LSPosed 框架已安装", noLauncher.message)
        assertEquals("未找到系统桌面 com.miui.home，模块可能不适用当前设备。", noLauncher.hint)

        installPackage("com.miui.home")
        installPackage("com.topjohnwu.magisk")
        // With the launcher and the extra package installed, that package is reported as
        // managerPackage, and the hint turns to opening the LSPosed manager.
        val ready = RootUtils.detect(ctx)
        assertEquals("com.topjohnwu.magisk", ready.managerPackage)
        assertEquals(true, ready.hint.startsWith("请打开 LSPosed 管理器"))
    }
}
