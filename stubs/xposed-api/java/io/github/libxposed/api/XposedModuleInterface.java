// libxposed API stand-in (io.github.libxposed:api is not served here): only the members called.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

/**
 * Stand-in for the libxposed API's module callbacks: only what this module's entry uses.
 */
public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    /** Called by the framework when a package in the module's scope is loaded. */
    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
