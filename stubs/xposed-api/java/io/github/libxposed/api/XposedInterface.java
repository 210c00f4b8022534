// libxposed API stand-in (io.github.libxposed:api is not served here): only the members called.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

/**
 * Stand-in for the libxposed API's XposedInterface (io.github.libxposed:api is not served by any
 * registry here). It declares only the members this module calls; the framework behind it is
 * the stand-in in stubs/framework.
 */
public interface XposedInterface {

    /** Starts a hook on a method or constructor; the builder installs it. */
    HookBuilder hook(Executable origin);

    enum ExceptionMode {
        /** An exception thrown by the hooker itself is logged and the call goes on unhooked. */
        PROTECTIVE
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked executable, as one hooker sees it. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();

        Executable getExecutable();

        /** Runs the next hooker, or the original when this is the last one. */
        Object proceed() throws Throwable;
    }

    /** An installed hook. */
    interface HookHandle {
    }
}
