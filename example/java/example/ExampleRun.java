package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyretix.bili.ads.core.HookRegistry;
import com.cyretix.bili.ads.ui.FbaRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.framework.Framework;

/**
 * The framework's part and no more: the module is loaded from java_init.list into the main
 * process of tv.danmaku.bili, with the host stand-in's classes and APK, and what it reports is
 * printed. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Framework.start("tv.danmaku.bili");
        // Runs the main looper for five seconds, so work posted during start has run before the
        // status and hook list are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("status: " + FbaRuntime.summary());
        System.out.println("hooks: " + HookRegistry.size());
        // The list is printed after the count, one hook per line.
        for (String hook : HookRegistry.dumpUnique()) {
            System.out.println("  " + hook);
        }
    }
}
