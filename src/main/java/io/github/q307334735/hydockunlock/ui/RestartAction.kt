/*
 * Runs the launcher restart from a coroutine, then clears the busy flag, refreshes the shared host
 * status state and shows the returned message in a long toast. Because restartLauncher can poll
 * for about 8.4 s, these steps wait until it returns.
 */
package io.github.q307334735.hydockunlock.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import io.github.q307334735.hydockunlock.util.HostStatus

internal class RestartAction(
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val hostStatus: MutableState<HostStatus.Info>,
) {
    suspend operator fun invoke() {
        val msg = LauncherBridge.restartLauncher(ctx)
        busy.value = false
        refreshHostStatus(hostStatus)
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }
}
