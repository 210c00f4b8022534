// LSPosed framework stand-in: loads the module and runs hooked calls as the runtime would.
package stubs.framework;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LSPosed framework that loads this module. No runtime can rewrite methods on
 * the JVM, so this one only does the framework's part: it reads META-INF/xposed/java_init.list,
 * creates the entry with its XposedInterface, calls the package-load callback, and records every
 * hook. The host's part (a test or the example) calls a hooked method through {@link #call} as
 * the runtime would: the hookers run in the order they were installed, proceed() goes on down the
 * chain and last to the original, called non-virtually by reflection. In PROTECTIVE mode a hooker
 * that throws is logged and the call goes on without it; what the original throws reaches the
 * caller unchanged.
 */
public final class Framework implements XposedInterface {
    private static final Map<Executable, List<Installed>> HOOKS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    /** Creates the module entry named in java_init.list, as the framework does in each process. */
    public static XposedModule load(String processName) throws Exception {
        ClassLoader loader = Framework.class.getClassLoader();
        String entry = null;
        try (InputStream in = loader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; entry == null && (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) entry = line.trim();
            }
        }
        XposedModuleInterface.ModuleLoadedParam param = () -> processName;
        return (XposedModule) Class.forName(entry, true, loader)
                .getConstructor(XposedInterface.class, XposedModuleInterface.ModuleLoadedParam.class)
                .newInstance(new Framework(), param);
    }

    /** The package-load callback for a host package whose code is in loader and apk. */
    public static void loadPackage(XposedModule module, String packageName, ClassLoader loader, String apk) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = apk;
        module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
    }

    /**
     * Starts the module in the main process of packageName, with the host stand-in's classes and
     * the APK they were dexed into (system property host.apk).
     */
    public static XposedModule start(String packageName) throws Exception {
        XposedModule module = load(packageName);
        loadPackage(module, packageName, Framework.class.getClassLoader(), System.getProperty("host.apk"));
        return module;
    }

    /** Every hooked executable, in the order first hooked. */
    public static List<Executable> hooked() {
        synchronized (HOOKS) {
            return new ArrayList<>(HOOKS.keySet());
        }
    }

    /** Calls target on thisObject (null when static) through its hooks, as the runtime would. */
    public static Object call(Executable target, Object thisObject, Object... args) throws Throwable {
        List<Installed> hookers = HOOKS.get(target);
        return next(target, thisObject, args == null ? new Object[0] : args,
                hookers == null ? Collections.emptyList() : new ArrayList<>(hookers), 0);
    }

    /**
     * Hooks are only recorded and the method is never rewritten, so calling it directly runs no
     * hooker. Under LSPosed, every call goes through the chain; here only call() runs it.
     */
    @Override
    public HookBuilder hook(Executable origin) {
        return new HookBuilder() {
            private ExceptionMode mode;

            @Override
            public HookBuilder setExceptionMode(ExceptionMode value) {
                mode = value;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>())
                        .add(new Installed(hooker, mode));
                return new HookHandle() {
                };
            }
        };
    }

    private static Object next(Executable target, Object thisObject, Object[] args,
                               List<Installed> hookers, int index) throws Throwable {
        if (index >= hookers.size()) return original(target, thisObject, args);
        Installed installed = hookers.get(index);
        Call chain = new Call(target, thisObject, args, hookers, index);
        try {
            return installed.hooker.intercept(chain);
        } catch (Throwable t) {
            if (t == chain.failure || installed.mode != ExceptionMode.PROTECTIVE) throw t;
            System.err.println("[framework] hooker of " + target + " threw, going on unhooked: " + t);
            return chain.proceeded ? chain.result : next(target, thisObject, args, hookers, index + 1);
        }
    }

    private static Object original(Executable target, Object thisObject, Object[] args) throws Throwable {
        try {
            target.setAccessible(true);
            if (target instanceof Constructor) return ((Constructor<?>) target).newInstance(args);
            Method method = (Method) target;
            Class<?> owner = method.getDeclaringClass();
            if (Modifier.isStatic(method.getModifiers()) || Modifier.isPrivate(method.getModifiers())
                    || thisObject.getClass() == owner) {
                return method.invoke(thisObject, args);
            }
            // the hooked declaration itself, not an override of it
            return MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                    .unreflectSpecial(method, owner).bindTo(thisObject).invokeWithArguments(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class Installed {
        final Hooker hooker;
        final ExceptionMode mode;

        Installed(Hooker hooker, ExceptionMode mode) {
            this.hooker = hooker;
            this.mode = mode;
        }
    }

    private static final class Call implements Chain {
        final Executable target;
        final Object thisObject;
        final Object[] args;
        final List<Installed> hookers;
        final int index;
        boolean proceeded;
        Object result;
        Throwable failure;

        Call(Executable target, Object thisObject, Object[] args, List<Installed> hookers, int index) {
            this.target = target;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Executable getExecutable() {
            return target;
        }

        @Override
        public Object proceed() throws Throwable {
            try {
                result = next(target, thisObject, args, hookers, index + 1);
                proceeded = true;
                return result;
            } catch (Throwable t) {
                failure = t;
                throw t;
            }
        }
    }
}
