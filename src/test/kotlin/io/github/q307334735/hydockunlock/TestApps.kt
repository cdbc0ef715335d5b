package io.github.q307334735.hydockunlock

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/** Installs [pkg] in Robolectric's package manager, with an apk holding [entries] when given. */
fun installPackage(pkg: String, hasCode: Boolean = false, vararg entries: String) {
    val apk = Files.createTempFile("app", ".apk").toFile()
    ZipOutputStream(apk.outputStream()).use { zip ->
        for (name in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(1)
            zip.closeEntry()
        }
    }
    val info = PackageInfo().apply {
        packageName = pkg
        versionName = "1.0"
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            sourceDir = apk.path
            if (hasCode) flags = flags or ApplicationInfo.FLAG_HAS_CODE
        }
    }
    shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().packageManager).installPackage(info)
}

/** The bridge file that Prefs publishes under Documents/HyDock. */
fun bridgeFile(): File =
    File(android.os.Environment.getExternalStorageDirectory(), "Documents/HyDock/hydock_config.txt")

/** Writes the launcher's status file, as the hooked launcher would, under [dir] of shared storage. */
fun writeHostStatus(text: String, dir: String = "Documents/HyDock") =
    File(android.os.Environment.getExternalStorageDirectory(), "$dir/hydock_host_status.txt")
        .apply { parentFile!!.mkdirs(); writeText(text) }
