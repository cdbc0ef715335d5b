package io.github.q307334735.hydockunlock.hook

/**
 * com.miui.home 的两种形态：
 *
 *  - [JAVA_LAUNCHER]：hasCode=true 且 classes*.dex 还在。
 *  - [NATIVE_NO_DEX]：apk 里没 dex（hasCode=false）。
 */
enum class HostKind {
    JAVA_LAUNCHER,
    NATIVE_NO_DEX,
    /**
     * Used with no context, a failed probe, or hasCode and dex count disagreeing.
     */
    UNKNOWN,
}
