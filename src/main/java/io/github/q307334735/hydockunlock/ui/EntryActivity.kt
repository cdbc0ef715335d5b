/*
 * A headless activity that dispatches on the target extra and then finishes itself. LauncherBridge
 * does the work for the lsposed and restart targets, and any other value, including a missing
 * extra, opens MainActivity.
 */
package io.github.q307334735.hydockunlock.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 不带 UI 的入口 Activity。按 target：
 *   - target == "lsposed" → 跳 LSPosed 管理器
 *   - target == "restart" → 重启桌面并 Toast 结果
 *   - 其他                → 启动 MainActivity
 */
class EntryActivity : ComponentActivity() {

    companion object {
        const val EXTRA_TARGET = "target"
        const val TARGET_LSPOSED = "lsposed"
        const val TARGET_RESTART = "restart"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent?.getStringExtra(EXTRA_TARGET)) {
            TARGET_LSPOSED -> {
                LauncherBridge.openLsposed(this)
                finish()
            }
            TARGET_RESTART -> {
                // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed;
                // finish waits until the returned message has been toasted.
                lifecycleScope.launch {
                    val msg = LauncherBridge.restartLauncher(this@EntryActivity)
                    Toast.makeText(this@EntryActivity, msg, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            else -> {
                startActivity(Intent(this, MainActivity::class.java).also {
                    // NEW_TASK with CLEAR_TOP brings an existing MainActivity forward by clearing
                    // the activities above it, rather than stacking a duplicate.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
                finish()
            }
        }
    }
}
