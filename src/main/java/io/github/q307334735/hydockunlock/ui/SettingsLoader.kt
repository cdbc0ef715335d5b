/*
 * Fills three Compose states in order: root status, the declared scope list, then a label for each
 * scope. The label map is built from declaredScopes.value just assigned, so it must come after
 * that line, and duplicate scope strings collapse to one key.
 */
package io.github.q307334735.hydockunlock.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import io.github.q307334735.hydockunlock.util.ModuleScopes
import io.github.q307334735.hydockunlock.util.RootUtils

internal class SettingsLoader(
    private val ctx: Context,
    private val rootStatus: MutableState<RootUtils.Status>,
    private val declaredScopes: MutableState<List<String>>,
    private val scopeLabels: MutableState<Map<String, String>>,
) {
    operator fun invoke() {
        rootStatus.value = RootUtils.detect(ctx)
        declaredScopes.value = ModuleScopes.declared(ctx)
        scopeLabels.value = declaredScopes.value.associateWith { ModuleScopes.displayName(ctx, it) }
    }
}
