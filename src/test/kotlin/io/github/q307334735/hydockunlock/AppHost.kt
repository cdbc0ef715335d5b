/*
 * Runs the app under Robolectric the way a launcher tap would, and reports what happens instead of
 * asserting. It follows every activity started inside the app and prints intents aimed at other
 * apps. It then advances the main looper through a long wait. Finally it prints the texts on the
 * last screen and the latest toast, and renders the window to a PNG.
 */
package io.github.q307334735.hydockunlock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import io.github.q307334735.hydockunlock.ui.EntryActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as the launcher would (`mvn -B test -Dtest=AppHost [-Dtarget=lsposed|restart]`),
 * follows the activities it starts and prints the screen's texts, the toasts and the intents sent
 * to other apps; the screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // As on a device, starting an activity that nothing resolves throws.
        shadowOf(app).checkActivities(true)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, EntryActivity::class.java)
        // An empty -Dtarget is treated like an absent one, so no EXTRA_TARGET is added.
        System.getProperty("target")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra(EntryActivity.EXTRA_TARGET, it) }
        var activity: Activity = Robolectric.buildActivity(EntryActivity::class.java, intent).setup().get()
        while (true) {
            // nextStartedActivity removes each intent from the queue, so the loop ends once every
            // started activity is handled. An intent without a component counts as foreign, so
            // component is non-null where it is used below.
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) {
                println("Intent for another app: $next")
                continue
            }
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        // Waits for the screen's background loading, and for the restart poll (about 8.4 s).
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // Drains the intents started during the wait, e.g. by the restart flow.
        while (true) println("Intent for another app: ${shadowOf(app).nextStartedActivity ?: break}")
        println("Activity: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}")
        texts(activity.window.decorView).forEach { println("Screen: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }

        val root = activity.window.decorView
        // Nothing is drawn for a finished activity or a window with no size.
        if (!activity.isFinishing && root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/screen.png")
        }
    }

    /**
     * Compose hosts are read through their semantics tree, other view groups are walked child by
     * child, and plain views add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view is RootForTest -> nodes(view.semanticsOwner.unmergedRootSemanticsNode)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Walks the unmerged tree depth first, so a node's own texts come before its children's.
     */
    private fun nodes(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { nodes(it) }
}
