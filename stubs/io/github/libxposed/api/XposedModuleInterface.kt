// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves:
// only the members that LibXposedEntry uses.
package io.github.libxposed.api

interface XposedModuleInterface {
    class ModuleLoadedParam

    class PackageLoadedParam(val packageName: String)

    class SystemServerStartingParam

    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onPackageLoaded(param: PackageLoadedParam) {}

    fun onSystemServerStarting(param: SystemServerStartingParam) {}
}
