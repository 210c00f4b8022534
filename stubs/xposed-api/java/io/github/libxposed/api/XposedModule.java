// libxposed API stand-in (io.github.libxposed:api is not served here): only the members called.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

/**
 * Stand-in for the libxposed API's module base class: the framework creates the entry named in
 * META-INF/xposed/java_init.list with its own XposedInterface, which the module hooks through.
 */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }
}
