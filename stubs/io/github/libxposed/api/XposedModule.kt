// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves:
// the framework (see org.lsposed.host.LSPosedHost) sets what it tells a module about itself.
package io.github.libxposed.api

abstract class XposedModule : XposedModuleInterface {
    var apiVersion: Int = 0
        internal set
    var frameworkName: String = ""
        internal set
    var frameworkVersion: String = ""
        internal set

    fun log(priority: Int, tag: String, msg: String) {
        println("$priority/$tag: $msg")
    }
}
