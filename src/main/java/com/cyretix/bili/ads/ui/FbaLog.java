package com.cyretix.bili.ads.ui;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Always-on diagnostic log: logcat, an in-memory ring and a file in the
 * app's private directory, written on a background thread.
 */
public final class FbaLog {

    private static final String TAG = "FuckBiliAds";
    private static final String DIR = "fuckbiliads";
    private static final String FILE = "events.log";
    private static final String ROTATED = "events.log.1";
    static final long MAX_BYTES = 100L * 1024L;
    // hysteresis: trim to 80% so the file is not trimmed again on every write
    static final long TRIM_TARGET_BYTES = MAX_BYTES * 4 / 5;
    /**
     * This is applied to the character length of the returned text, not to a byte count.
     */
    private static final int MAX_READ_BYTES = 256 * 1024;
    private static final int MEMORY_LINES = 500;
    // bounds the queue of lines not yet written; the oldest are dropped so
    // callers never block
    private static final int PENDING_LIMIT = 2_000;

    private static final Object LOCK = new Object();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Deque<String> MEMORY = new ArrayDeque<>();
    private static final Deque<String> PENDING = new ArrayDeque<>();
    // single thread, so file appends and trims never interleave
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "FbaLogIO");
                // A daemon thread does not keep the process alive, so lines still queued at exit
                // may never reach the file.
                t.setDaemon(true);
                return t;
            });
    private static final AtomicBoolean DRAINING = new AtomicBoolean(false);

    private static volatile boolean fileOk;
    private static volatile String lastError = "";

    private FbaLog() {
    }

    public static void init(Context c) {
        FbaRuntime.init(c);
    }

    public static void d(String msg) {
        write("D", msg);
    }

    public static void i(String msg) {
        write("I", msg);
    }

    public static void w(String msg) {
        write("W", msg);
    }

    public static void e(String msg, Throwable t) {
        write("E", t != null ? msg + " :: " + t : msg);
    }

    public static void write(String level, String msg) {
        String line = stamp() + " [" + level + "] " + msg;
        // Logcat gets only the raw message, without the timestamp or level prefix used in the
        // memory ring and the file.
        Log.d(TAG, msg);
        synchronized (LOCK) {
            MEMORY.addLast(line);
            while (MEMORY.size() > MEMORY_LINES) {
                MEMORY.removeFirst();
            }
            PENDING.addLast(line);
            // newest wins: a burst can only lose its own oldest tail, and the
            // file write never touches the calling thread either way
            while (PENDING.size() > PENDING_LIMIT) {
                PENDING.removeFirst();
            }
        }
        scheduleDrain();
    }

    private static void scheduleDrain() {
        // At most one drain task is queued or running at a time. Later writes only enqueue their
        // lines.
        if (DRAINING.compareAndSet(false, true)) {
            IO.execute(FbaLog::drain);
        }
    }

    private static void drain() {
        try {
            while (true) {
                String line;
                Deque<String> pending;
                synchronized (LOCK) {
                    pending = PENDING;
                    line = pending.pollFirst();
                }
                if (line == null) {
                    // disarm before the re-check: a write() racing this gap
                    // either saw DRAINING still true (and its line is in
                    // pending, seen below) or wins the CAS and reschedules
                    DRAINING.set(false);
                    synchronized (LOCK) {
                        if (pending.isEmpty()) {
                            return;
                        }
                    }
                    // If another write already re-armed DRAINING and scheduled its own drain, this
                    // one exits to avoid two drains running at once.
                    if (!DRAINING.compareAndSet(false, true)) {
                        return;
                    }
                    continue;
                }
                Context ctx = FbaRuntime.context();
                // The loop keeps polling, so every queued line is discarded until a context
                // exists.
                if (ctx == null) {
                    // the line is dropped; the reason is kept for lastError()
                    synchronized (LOCK) {
                        lastError = "no application context";
                    }
                    continue;
                }
                appendLine(ctx, line);
            }
        } catch (Throwable t) {
            // the executor otherwise swallows this; reset so the next write
            // can schedule a new drain
            DRAINING.set(false);
            synchronized (LOCK) {
                fileOk = false;
                lastError = String.valueOf(t);
            }
        }
    }

    private static void appendLine(Context ctx, String line) {
        // The file work happens under LOCK, so read() and clear() never see a half-trimmed file.
        // Writers block on LOCK for the duration of each append.
        synchronized (LOCK) {
            FileOutputStream out = null;
            try {
                File dir = new File(ctx.getFilesDir(), DIR);
                if (!dir.exists() && !dir.mkdirs()) {
                    lastError = "mkdir failed: " + dir;
                    return;
                }
                File cur = new File(dir, FILE);
                // The trim runs before the append, so the file can exceed MAX_BYTES by up to one
                // line until the next write.
                trimToBudget(cur, MAX_BYTES, TRIM_TARGET_BYTES);
                out = new FileOutputStream(cur, true);
                out.write((line + "\n").getBytes(UTF8));
                fileOk = true;
                lastError = "";
            } catch (Throwable t) {
                fileOk = false;
                lastError = String.valueOf(t);
            } finally {
                close(out);
            }
        }
    }

    static void trimToBudget(File file, long maxBytes) throws Exception {
        trimToBudget(file, maxBytes, TRIM_TARGET_BYTES);
    }

    /**
     * When the file exceeds {@code maxBytes}, rewrite it keeping only its
     * last {@code targetBytes} bytes, via a temporary file renamed over it.
     */
    static void trimToBudget(File file, long maxBytes, long targetBytes)
            throws Exception {
        if (file == null || !file.exists() || file.length() <= maxBytes) {
            return;
        }
        // clamp a sloppy caller-supplied reset point before doing disk work
        long keepBytes = Math.max(1L, Math.min(targetBytes, maxBytes));
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(file);
            // The cut point is in bytes, so the first kept line may start mid-line or in the
            // middle of a UTF-8 sequence.
            long toSkip = file.length() - keepBytes;
            while (toSkip > 0L) {
                long skipped = in.skip(toSkip);
                // skip may return 0 without reaching the end. A one-byte read moves forward and
                // tells apart the end of the file, where the loop stops.
                if (skipped <= 0L) {
                    if (in.read() < 0) {
                        break;
                    }
                    skipped = 1L;
                }
                toSkip -= skipped;
            }

            out = new FileOutputStream(temporary, false);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // fsync before the rename so the renamed file holds the data
            out.getFD().sync();
            close(in);
            in = null;
            close(out);
            out = null;
            if (!temporary.renameTo(file)) {
                // rename over an existing target can fail; delete it and retry
                file.delete();
                if (!temporary.renameTo(file)) {
                    throw new IOException("log trim rename failed");
                }
            }
        } finally {
            // cleanup failures are swallowed so the trim's own exception wins
            close(in);
            close(out);
            // After a successful rename the temporary file is already gone, and this delete is a
            // no-op.
            temporary.delete();
        }
    }

    public static String read() {
        Context ctx = FbaRuntime.context();
        if (ctx == null) {
            return "";
        }
        // file contents first, then lines still queued for writing
        String pending = pendingText();
        synchronized (LOCK) {
            File file = new File(new File(ctx.getFilesDir(), DIR), FILE);
            String text = readFile(file, true);
            if (!pending.isEmpty()) {
                text = text.isEmpty() ? pending : text + pending;
            }
            return text.length() > MAX_READ_BYTES
                    ? text.substring(text.length() - MAX_READ_BYTES) : text;
        }
    }

    private static String pendingText() {
        synchronized (LOCK) {
            if (PENDING.isEmpty()) {
                return "";
            }
            StringBuilder b = new StringBuilder();
            for (String line : PENDING) {
                b.append(line).append('\n');
            }
            return b.toString();
        }
    }

    /**
     * Block until the pending queue is empty, polling every few milliseconds.
     * Returns early if the thread is interrupted.
     */
    static void flushForTest() {
        // The drain can remove a line from the queue before writing it, so an empty queue does not
        // yet mean the last line is on disk.
        synchronized (LOCK) {
            if (PENDING.isEmpty()) {
                return;
            }
        }
        while (true) {
            synchronized (LOCK) {
                if (PENDING.isEmpty()) {
                    return;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static int pendingCountForTest() {
        synchronized (LOCK) {
            return PENDING.size();
        }
    }

    public static String recent() {
        synchronized (LOCK) {
            StringBuilder b = new StringBuilder();
            for (String line : MEMORY) {
                b.append(line).append('\n');
            }
            return b.toString();
        }
    }

    public static boolean fileOk() {
        return fileOk;
    }

    public static String lastError() {
        return lastError;
    }

    public static void clear() {
        Context ctx = FbaRuntime.context();
        // The context is fetched outside LOCK, and the in-memory queues are cleared even when
        // there is no context.
        synchronized (LOCK) {
            MEMORY.clear();
            PENDING.clear();
            if (ctx == null) {
                return;
            }
            File dir = new File(ctx.getFilesDir(), DIR);
            new File(dir, FILE).delete();
            new File(dir, ROTATED).delete();
        }
    }

    public static File file() {
        Context ctx = FbaRuntime.context();
        return ctx == null ? null
                : new File(new File(ctx.getFilesDir(), DIR), FILE);
    }

    public static String exportFileName() {
        return "FuckBiliAds-" + new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.US).format(new Date()) + ".log";
    }

    private static String readFile(File file, boolean tailOnly) {
        if (file == null || !file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            long skip = file.length();
            // Only the last MAX_READ_BYTES bytes are read, so large files are not loaded whole.
            // The tail may begin partway through a UTF-8 character.
            if (tailOnly && skip > MAX_READ_BYTES) {
                in.skip(skip - MAX_READ_BYTES);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF8);
        } catch (Throwable t) {
            return "";
        } finally {
            close(in);
        }
    }

    private static String stamp() {
        // SimpleDateFormat is not thread-safe, so a new instance is created for each call instead
        // of sharing one.
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
                Locale.US).format(new Date());
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
