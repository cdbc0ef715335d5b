/*
 * Holds one launcher probe result: kind, version, code flag, dex count, native-library flag and
 * summary text.
 */
package io.github.q307334735.hydockunlock.hook

data class HostInfo(
    val kind: HostKind,
    val packageVersionName: String,
    val hasCode: Boolean,
    val dexCount: Int,
    val usesNativeRuntime: Boolean,
    val detail: String
)
