// Stand-in for the LSPosed framework, which is not rebuilt here: it does the framework's part for
// the modules on the class path, as named by META-INF/xposed/java_init.list, and loads each
// package named on the command line.
package org.lsposed.host

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

object LSPosedHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val loader = LSPosedHost::class.java.classLoader
        val names = loader.getResources("META-INF/xposed/java_init.list").toList()
            .flatMap { it.readText().lines() }
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        for (name in names) {
            val module = Class.forName(name, true, loader).getDeclaredConstructor().newInstance() as XposedModule
            module.apiVersion = 100
            module.frameworkName = "LSPosed stand-in"
            module.frameworkVersion = "1.0"
            module.onModuleLoaded(XposedModuleInterface.ModuleLoadedParam())
            module.onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam())
            for (pkg in args) module.onPackageLoaded(XposedModuleInterface.PackageLoadedParam(pkg))
        }
    }
}
