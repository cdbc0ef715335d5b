/*
 * Reads a small key=value status file written on the launcher side. It tries three fixed paths
 * under the external storage root in order and returns the first one that parses. tryRead pulls
 * pid, capacity and ts out with kv and turns the seconds timestamp into an age in milliseconds.
 * Info.fresh then counts a report as live only when pid is positive and that age is at most
 * STALE_MS. If no candidate parses, read returns an Info whose canRead reflects all-files access
 * and whose path is the first candidate.
 */
package io.github.q307334735.hydockunlock.util

import android.os.Environment
import java.io.File

/**
 * 宿主桌面上报状态的读取端（UI 进程）。
 *
 * 依次在外部存储的候选位置查找状态文件，解析其中的 pid / capacity / ts。
 */
object HostStatus {

    private const val FILE = "hydock_host_status.txt"

    /** 超过这个年龄视为状态已过期。 */
    private const val STALE_MS = 12_000L

    /**
     * Order matters: the first file that parses wins, even if it is stale and a later candidate is
     * fresh.
     */
    private val CANDIDATES = listOf(
        "Documents/HyDock/$FILE",
        "Download/HyDock/$FILE",
        "Android/data/com.miui.home/files/$FILE",
    )

    data class Info(
        /** 读到状态文件，或未读到时是否有全文件访问权。 */
        val canRead: Boolean,
        /** 状态文件中的 pid 有效（大于 0）。 */
        val seen: Boolean,
        val pid: Int,
        val capacity: Int,
        /** 状态文件距今毫秒；无文件或无时间戳为 Long.MAX_VALUE。 */
        val ageMs: Long,
        val path: String,
    ) {
        // Example: a ts 10 s old gives ageMs 10000, which is fresh; at 13000 ms it is stale, and a
        // missing ts gives Long.MAX_VALUE, which is never fresh.
        val fresh: Boolean get() = seen && ageMs <= STALE_MS
    }

    /** 未读到任何状态时的占位。 */
    val empty = Info(false, false, 0, 0, Long.MAX_VALUE, "")

    fun hasAllFilesAccess(): Boolean =
        try {
            // Any Throwable here is reported as no access.
            Environment.isExternalStorageManager()
        } catch (_: Throwable) {
            false
        }

    /** 首选候选位置的绝对路径。 */
    fun primaryPath(): String {
        val ext = Environment.getExternalStorageDirectory()
        return File(ext, CANDIDATES[0]).absolutePath
    }

    fun read(): Info {
        val ext = Environment.getExternalStorageDirectory()
        for (rel in CANDIDATES) {
            val f = File(ext, rel)
            val got = tryRead(f)
            if (got != null) return got
        }
        // No file parsed, so canRead falls back to whether all-files access is held.
        return Info(hasAllFilesAccess(), false, 0, 0, Long.MAX_VALUE, primaryPath())
    }

    private fun tryRead(f: File): Info? {
        return try {
            // This return exits tryRead itself, so read moves on to the next candidate.
            if (!f.exists()) return null
            val text = f.readText()
            // kv yields 0 for a missing key, so a file without pid counts as not seen.
            val pid = kv(text, "pid").toInt()
            val capacity = kv(text, "capacity").toInt()
            val ts = kv(text, "ts")
            // ts is in seconds, hence the ×1000. coerceAtLeast(0) turns a timestamp in the future
            // into age 0.
            val ageMs = if (ts > 0) System.currentTimeMillis() - ts * 1000 else Long.MAX_VALUE
            // ts 以秒记录；pid<=0 时文件存在但不算 seen。
            Info(true, pid > 0, pid, capacity, ageMs.coerceAtLeast(0), f.absolutePath)
        } catch (_: Throwable) {
            // An unreadable file or a failed conversion also falls through to the next candidate.
            null
        }
    }

    /** 取 "key=数字" 中的数字，缺失或无法解析时为 0。 */
    private fun kv(text: String, key: String): Long {
        val idx = text.indexOf("$key=")
        if (idx < 0) return 0
        // Skips past "key=". Example: "pid=1234\n" collects 1234 and stops at the newline. A
        // leading minus sign collects nothing, and the result is 0.
        var i = idx + key.length + 1
        val sb = StringBuilder()
        while (i < text.length && text[i].isDigit()) sb.append(text[i++])
        // An empty or overflowing digit run gives null from toLongOrNull, which maps to 0.
        return sb.toString().toLongOrNull() ?: 0
    }
}
