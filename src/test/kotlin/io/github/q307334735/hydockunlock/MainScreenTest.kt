/*
 * Drives the real MainActivity through the Compose test rule and checks effects outside the UI.
 * These are Prefs values, the bridge file, the window's status-bar appearance, toasts, the
 * clipboard and started intents. Content loads asynchronously, so text checks first go through
 * waitFor. Clicks scroll the node into view first because the column is taller than the screen.
 */
package io.github.q307334735.hydockunlock

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import io.github.q307334735.hydockunlock.ui.MainActivity
import io.github.q307334735.hydockunlock.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls the semantics tree for up to 10 s until at least one node shows the text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Sliders are chosen by composition order: 0 icon limit, 1 background, 2 card, 3 dock
     * transparency, 4 blur. SetProgress runs both the value callback and the finish callback,
     * which is where PrefSlider saves.
     */
    private fun slider(index: Int, value: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun statusScopesAndNativeWarningShowAfterLoading() {
        installPackage("org.lsposed.manager")
        installPackage("com.miui.home", false, "lib/arm64-v8a/libapp.so")
        // Recreates the activity so the loader runs again and sees the packages installed above.
        rule.activityRule.scenario.recreate()
        waitFor("已获得 ROOT 权限 · LSPosed 框架已安装")
        rule.onNodeWithText("NATIVE_NO_DEX · 1.0").assertExists()
        rule.onNodeWithText(app.getString(R.string.native_warning)).assertExists()
        rule.onNodeWithText("com.miui.home · 已安装").assertExists()
        rule.onNodeWithText("android · 未安装").assertExists()
    }

    @Test
    fun enableSwitchWritesPrefsAndTheBridgeFile() {
        // The module starts enabled, so one click turns it off.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(Prefs.isEnabled(app))
        assertTrue(bridgeFile().readText().startsWith("enable=0\n"))
    }

    @Test
    fun dockSliderPublishesTheCount() {
        // 9 is within bounds, so the label, the saved count and the bridge line all read 9.
        slider(0, 9f)
        rule.onNodeWithText("底栏图标上限：9").assertExists()
        assertTrue(bridgeFile().readText().contains("dock_max_count=9\n"))
    }

    @Test
    fun appearanceFollowsAtOnce() {
        rule.activityRule.scenario.onActivity {
            // The default theme starts with light status bars. Choosing dark must flip that after
            // the next idle, without recreating the activity.
            assertTrue(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
        click(app.getString(R.string.theme_dark))
        assertEquals(Prefs.THEME_DARK, Prefs.themeMode(app))
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity {
            assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
        slider(2, 30f)
        assertEquals(30, Prefs.glassPagePercent(app))
    }

    @Test
    fun restartButtonToastsTheNewProcess() {
        click(app.getString(R.string.shortcut_restart_launcher))
        // The report is written after the click, so the restart flow picks up pid 4321 and names
        // it in its toast.
        writeHostStatus("pid=4321\ncapacity=9\nts=${System.currentTimeMillis() / 1000}\n")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("桌面已重启（新进程 4321）", ShadowToast.getTextOfLatestToast())
        waitFor("已上报 · 最新")
    }

    @Test
    fun lsposedItemStartsTheManager() {
        click(app.getString(R.string.item_lsposed))
        assertEquals("org.lsposed.manager", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun diagnosisDialogCopiesTheReport() {
        click(app.getString(R.string.item_diagnose))
        waitFor(app.getString(R.string.diagnose_copy))
        rule.onNodeWithText(app.getString(R.string.diagnose_copy)).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("===== 底栏无界 诊断报告 ====="))
        rule.onNodeWithText(app.getString(R.string.diagnose_close)).performClick()
        rule.onNodeWithText(app.getString(R.string.diagnose_copy)).assertDoesNotExist()
    }

    @Test
    fun allFilesButtonOpensTheSettingsPage() {
        // The button appears only after the status has been read and found unreadable, hence the
        // wait.
        waitFor("授予所有文件访问权限")
        click("授予所有文件访问权限")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun aboutLinkOpensTheBrowser() {
        // An about link must leave the app as an ACTION_VIEW intent carrying its URL.
        click("HyperCeiler")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://github.com/ReChronoRain/HyperCeiler", intent.dataString)
    }
}
