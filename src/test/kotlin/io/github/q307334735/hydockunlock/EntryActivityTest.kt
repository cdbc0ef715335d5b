/*
 * Checks the three routes through EntryActivity. With no target it forwards to MainActivity and
 * finishes. The LSPosed target toasts that the manager is missing, or starts the manager package
 * once one resolves. The restart target raises restart_token in the bridge file, toasts only after
 * its wait, and then finishes.
 */
package io.github.q307334735.hydockunlock

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.q307334735.hydockunlock.ui.EntryActivity
import io.github.q307334735.hydockunlock.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds and fully sets up a fresh EntryActivity; a null target leaves the extra out entirely.
     */
    private fun start(target: String?): EntryActivity {
        val intent = Intent(app, EntryActivity::class.java)
        if (target != null) intent.putExtra(EntryActivity.EXTRA_TARGET, target)
        return Robolectric.buildActivity(EntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun launcherOpensTheMainScreen() {
        val entry = start(null)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun lsposedShortcutOpensTheManagerOrSaysItIsMissing() {
        // With activity checking on, starting an intent that nothing resolves throws, which sends
        // the first launch down the missing-manager path.
        shadowOf(app).checkActivities(true)
        start(EntryActivity.TARGET_LSPOSED)
        assertEquals("未安装 LSPosed 管理器", ShadowToast.getTextOfLatestToast())

        // Registers a manager activity with a MAIN/DEFAULT filter, so the second launch resolves
        // and is recorded instead of toasted.
        val manager = ComponentName("org.lsposed.manager", "org.lsposed.manager.ui.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(manager)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            manager, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        start(EntryActivity.TARGET_LSPOSED)
        assertEquals("org.lsposed.manager", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun restartShortcutBumpsTheTokenAndToastsAfterTheWait() {
        val entry = start(EntryActivity.TARGET_RESTART)
        // From the default token 0, one restart request writes 1.
        assertTrue(bridgeFile().readText().contains("restart_token=1\n"))
        // The force-stop runs off the main thread; the poll goes on once it hands back.
        repeat(200) { if (!entry.isFinishing) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) } }
        assertEquals(
            "已发送重启请求。若桌面没有反应，请确认 LSPosed 已勾选「系统桌面」作用域",
            ShadowToast.getTextOfLatestToast(),
        )
        assertTrue(entry.isFinishing)
    }
}
