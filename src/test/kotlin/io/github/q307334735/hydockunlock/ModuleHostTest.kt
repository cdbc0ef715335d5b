/*
 * Runs LSPosedHost.main for the launcher package with stdout captured. It checks that the module
 * entry logs, in this order, that it loaded, that the system server is starting and that the
 * package loaded, ignoring blank lines.
 */
package io.github.q307334735.hydockunlock

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.lsposed.host.LSPosedHost

class ModuleHostTest {
    @Test
    fun theFrameworkLoadsTheModuleEntry() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            LSPosedHost.main(arrayOf("com.miui.home"))
        } finally {
            System.setOut(saved)
        }
        assertEquals(
            listOf(
                "4/HyDockUnlock: libxposed module loaded: api=100 framework=LSPosed stand-in 1.0",
                "4/HyDockUnlock: onSystemServerStarting",
                "4/HyDockUnlock: onPackageLoaded: com.miui.home",
            ),
            out.toString("UTF-8").lines().filter { it.isNotEmpty() },
        )
    }
}
