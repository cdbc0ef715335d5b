/*
 * Lets callers get the host's HostInfo by invoking an instance, which passes its stored context to
 * HostProbe.inspect.
 */
package io.github.q307334735.hydockunlock.ui

import android.content.Context

import io.github.q307334735.hydockunlock.hook.HostInfo
import io.github.q307334735.hydockunlock.hook.HostProbe

internal class HostInspection(private val ctx: Context) {
    operator fun invoke(): HostInfo = HostProbe.inspect(ctx)
}
