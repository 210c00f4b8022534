package com.cyretix.bili.ads;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.settings.FollowingFilterConfig;
import com.cyretix.bili.ads.ui.FbaPrefs;
import com.cyretix.bili.ads.ui.FbaRuntime;

import java.lang.reflect.Field;

import stubs.framework.Framework;

/**
 * The host process a test runs in. Surefire gives each test class its own JVM, so the module is
 * started once per class (hooks stay installed, as in one process); Robolectric gives each test
 * method a new Application, so the module's cached context is pointed at it before each test.
 */
public final class HostProcess {
    private static String started;

    private HostProcess() {
    }

    /** Starts the module for packageName once in this JVM, then refreshes its context. */
    public static void start(String packageName) throws Exception {
        // Starting the same package again only refreshes the context. A different package is
        // refused because the first package's hooks stay installed in this JVM.
        if (started == null) {
            Framework.start(packageName);
            started = packageName;
        } else if (!started.equals(packageName)) {
            throw new IllegalStateException("this JVM already runs " + started);
        }
        // Runs on the first start as well, since each test method brings a new Application.
        freshContext();
    }

    /** Drops the Application the module cached from an earlier test method. */
    public static void freshContext() throws Exception {
        clear(FbaRuntime.class, "application");
        clear(Host.class, "application");
        clear(FbaPrefs.class, "context");
        clear(FollowingFilterConfig.class, "appContext");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, hence the null receiver, and they are set to null whatever they
        // held.
        field.set(null, null);
    }
}
