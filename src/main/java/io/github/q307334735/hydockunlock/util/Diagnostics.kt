/*
 * Assembles a plain-text diagnostic report in one pass: a timestamped header, device build fields,
 * root and framework probe results from RootUtils.detect, launcher package facts from
 * HostProbe.inspect, and a closing verdict chosen from the launcher's detected HostKind. Booleans
 * are rendered as yes/no words through yn. One HostInfo feeds both the facts section and the
 * verdict, so the two agree within a report. Every section but the last ends with a blank line.
 */
package io.github.q307334735.hydockunlock.util

import android.content.Context
import android.os.Build
import io.github.q307334735.hydockunlock.hook.HostInfo
import io.github.q307334735.hydockunlock.hook.HostKind
import io.github.q307334735.hydockunlock.hook.HostProbe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备 / ROOT / 宿主桌面的完整诊断报告。
 */
object Diagnostics {

    /** 构建完整诊断文本。 */
    fun build(ctx: Context): String = buildString {
        append("===== 底栏无界 诊断报告 =====\n")
        // The fixed Locale.US pattern keeps digits and separators the same whatever the device
        // language, and the time is formatted in the device's default time zone.
        append("时间: ").append(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        ).append("\n\n")

        append("--- 设备 ---\n")
        append("厂商/型号: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("系统: ").append(Build.DISPLAY).append(" (Android ")
            .append(Build.VERSION.RELEASE).append(" / SDK ")
            .append(Build.VERSION.SDK_INT).append(")").append('\n')
        append("指纹: ").append(Build.FINGERPRINT).append("\n\n")

        append("--- ROOT / 框架 ---\n")
        // detect runs once here, and all six root lines below read the same result.
        val r = RootUtils.detect(ctx)
        append("ROOT 环境: ").append(yn(r.rootEnvironment)).append('\n')
        append("su 直接可用: ").append(yn(r.rootGranted)).append('\n')
        append("su 可执行文件: ").append(yn(r.suBinaryFound)).append('\n')
        append("/data/adb 目录: ").append(yn(r.adbDirFound)).append('\n')
        append("ROOT 管理工具: ").append(r.managerName ?: "未检测到").append('\n')
        append("LSPosed 框架: ").append(yn(r.lsposedInstalled)).append("\n\n")

        append("--- 宿主桌面 ---\n")
        // The package name is a literal here and is not taken from the probe result.
        append("包名: ").append("com.miui.home").append('\n')
        // This one probe result drives the facts below, the kindText label and the conclusion.
        val info = HostProbe.inspect(ctx)
        append("版本: ").append(info.packageVersionName).append('\n')
        append("android:hasCode: ").append(info.hasCode).append('\n')
        append("APK 内 classes*.dex 数量: ").append(info.dexCount).append('\n')
        append("含 Flutter/Rust 原生库: ").append(yn(info.usesNativeRuntime)).append('\n')
        append("判定形态: ").append(kindText(info.kind)).append('\n')
        // detail is appended as-is, with no label in front of it.
        append(info.detail).append("\n\n")

        append("--- 结论 ---\n")
        append(conclusion(info)).append('\n')
    }

    /**
     * 根据宿主形态给出"模块能/不能工作"的结论。
     */
    private fun conclusion(info: HostInfo): String = when (info.kind) {
        // This when has no else branch, so a new HostKind value needs a branch here and in
        // kindText.
        HostKind.NATIVE_NO_DEX -> buildString {
            append("桌面为 HyperOS 原生实现：APK 不含 classes.dex（935 个 zip 条目已逐个解压确认），")
            append("界面与布局逻辑在 Dart AOT 里（libapp.so / libapp_launcher.so）。")
            append("底栏数量限制是 Dart 侧的 setHotSeatItems，错误文案写死 \"The number after filtering exceeds 5\"，")
            append("因此没有 Java 方法可以被 Xposed 挂钩替换。\n")
            append("注意：这不等于进程里没有 Java——com.miui.home 进程确实发布了 ")
            append("com.miui.home.model.core.LauncherProvider 等真实 ContentProvider。\n")
            append("突破口在数据层：本模块会在系统框架进程（uid 1000，可越过 signature|privileged ")
            append("的 launcher 权限检查）里读写桌面布局库。该通路需要重启一次系统才能生效。")
        }
        HostKind.JAVA_LAUNCHER -> "桌面为 Java 实现，模块 Hook 可正常安装。" +
            "若底栏仍未解锁，请确认已在 LSPosed 中启用本模块、" +
            "并在作用域中勾选 com.miui.home 后重启桌面。"
        HostKind.UNKNOWN -> "未能判定桌面形态，请在 LSPosed 中启用本模块并打开「宿主探针日志」，" +
            "然后查看 LSPosed 日志。"
    }

    private fun kindText(kind: HostKind): String = when (kind) {
        HostKind.NATIVE_NO_DEX -> "原生版桌面（Dart AOT，Java Hook 打不中限制）"
        HostKind.JAVA_LAUNCHER -> "Java 版桌面（可 Hook）"
        HostKind.UNKNOWN -> "未知"
    }

    /**
     * Booleans are rendered as yes/no words.
     */
    private fun yn(b: Boolean): String = if (b) "是" else "否"
}
