/*
 * Entry point for the libxposed API that only logs each lifecycle callback through the framework's
 * log method and installs no hooks.
 */
package io.github.q307334735.hydockunlock.hook

import android.util.Log
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

/**
 * 新版 libxposed API 入口。目前只记录各生命周期回调，不做任何 hook。
 */
class LibXposedEntry : XposedModule() {

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        // Records the API version and the framework name and version that the module was loaded
        // under.
        log(Log.INFO, TAG, "libxposed module loaded: api=$apiVersion framework=$frameworkName $frameworkVersion")
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        log(Log.INFO, TAG, "onPackageLoaded: ${param.packageName}")
    }

    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        log(Log.INFO, TAG, "onSystemServerStarting")
    }

    private companion object {
        const val TAG = "HyDockUnlock"
    }
}
