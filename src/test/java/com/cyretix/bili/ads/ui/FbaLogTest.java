/*
 * Starts the module in a simulated host process, then checks the two files it leaves behind: the
 * hook list in the app's cache directory and the log file. The hook list is compared with the
 * signatures of every executable that Framework reports as hooked. The test then fills the log
 * with equal-length lines to force a trim, reads it while LOCK is held so that one line stays
 * queued, and clears it. The log is written on its own thread, so each file check polls through
 * await.
 */
package com.cyretix.bili.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyretix.bili.ads.HostProcess;
import com.cyretix.bili.ads.core.HookRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.framework.Framework;

/** Job 23: the log file (kept under 100 KB, read, cleared) and the hook list file. */
@RunWith(RobolectricTestRunner.class)
public class FbaLogTest {

    @Test
    public void logFileIsTrimmedReadAndClearedAndHookListWritten() throws Exception {
        FbaPrefs.setLastModuleCode(10401);
        FbaPrefs.setUpdateAuto(false);
        HostProcess.start("tv.danmaku.bili");
        // Advances the main looper by ten seconds of simulated time, so work posted during start
        // runs before the files are inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The TreeSet drops duplicates and sorts, which gives the order the file's body is
        // expected in. Several hooked executables can share one signature, which is why the handle
        // count must exceed the unique count.
        TreeSet<String> hooked = new TreeSet<>();
        for (Executable executable : Framework.hooked()) {
            hooked.add(HookRegistry.signature(executable));
        }
        Path list;
        // The file may sit in any subdirectory of the cache directory. The walk stream is closed
        // by try-with-resources, and get() throws if no current-hooks.txt exists.
        try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getCacheDir().toPath())) {
            list = files.filter(p -> p.endsWith("current-hooks.txt")).findFirst().get();
        }
        List<String> lines = Files.readAllLines(list, StandardCharsets.UTF_8);
        assertEquals("# libxposed API 102 hook registry, handles=" + HookRegistry.size()
                + ", unique=" + hooked.size(), lines.get(0));
        assertTrue(HookRegistry.size() > hooked.size());
        // Every line after the header must be exactly one unique signature, in sorted order.
        assertEquals(new ArrayList<>(hooked), lines.subList(1, lines.size()));

        File file = FbaLog.file();
        // Waits until the log thread has written the registry message, so it cannot land in the
        // file after the clear below.
        await(() -> text(file).contains("[HOOK REGISTRY] written "));

        // 1024-byte lines: the 102nd write finds the file past 100 KB and cuts it to its last 80 KB
        FbaLog.clear();
        for (int i = 1; i <= 102; i++) {
            // %04d pads the counter to four characters, so every message is 1000 characters long
            // and, with its prefix and newline, every line is the same size.
            FbaLog.i(String.format("%04d", i) + "x".repeat(996));
        }
        await(() -> text(file).contains("] 0102x"));
        String[] kept = text(file).split("\n");
        assertEquals(81 * 1024, file.length());
        // The first kept line is 0022, because 101 - 80 + 1 = 22.
        assertTrue(kept[0], kept[0].matches("\\S+ \\S+ \\[I] 0022x+"));

        // read(): the file, then lines still queued for it
        String written = text(file);
        Object lock = field("LOCK");
        // While this thread holds LOCK, the w() line is expected to stay queued. So read() must
        // return the file text unchanged, followed by that one line.
        synchronized (lock) {
            FbaLog.w("queued");
            String read = FbaLog.read();
            assertTrue(read.startsWith(written));
            assertTrue(read.substring(written.length()).matches("\\S+ \\S+ \\[W] queued\n"));
        }
        // Once LOCK is released, the log thread writes the queued line to the file.
        await(() -> text(file).endsWith("] queued\n"));

        // After clear, both read() and recent() are empty and the file itself is deleted.
        FbaLog.clear();
        assertEquals("", FbaLog.read());
        assertEquals("", FbaLog.recent());
        assertFalse(file.exists());
    }

    /**
     * Reads a private static field of FbaLog; the null receiver works only because the field is
     * static.
     */
    private static Object field(String name) throws Exception {
        Field field = FbaLog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static String text(File file) {
        try {
            // A missing file reads as empty, so polling before the first write does not throw. I/O
            // errors are rethrown unchecked so the lambdas given to await can call this.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file is written on the log's own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 2000 times at 5 ms each, about 10 s. The final assert checks once more, so
        // a condition that becomes true at the last moment still passes.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
