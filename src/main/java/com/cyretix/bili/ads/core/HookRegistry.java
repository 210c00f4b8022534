/*
 * Keeps a process-wide list of hook handles passed to add, each tagged with an owner name and a
 * readable signature of the hooked method or constructor; NativeHooks.hook adds one for each hook
 * it installs. Callers read the list as a snapshot sorted by signature, as sorted signature
 * strings with or without duplicates, or write it to the log or to a text file in the app's cache
 * directory. The file dump can start before the host Application exists, and it then reposts
 * itself on the main looper until Host.currentApplication returns one or the retries run out.
 */
package com.cyretix.bili.ads.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cyretix.bili.ads.ui.FbaLog;

import io.github.libxposed.api.XposedInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HookRegistry {
    private static final String TAG = "HookRegistry";

    /**
     * CopyOnWriteArrayList lets add run while snapshot or dump iterate, with no
     * ConcurrentModificationException; each add copies the backing array, and no record is ever
     * removed, so the list only grows.
     */
    private static final List<Record> HOOKS = new CopyOnWriteArrayList<>();

    private HookRegistry() {
    }

    /**
     * Returns the same handle so a caller can wrap an install call and keep its result; the
     * signature key is computed once, in the Record constructor.
     */
    public static XposedInterface.HookHandle add(
            @NonNull XposedInterface.HookHandle handle,
            @NonNull Executable executable,
            @NonNull String owner) {
        HOOKS.add(new Record(handle, executable, owner));
        return handle;
    }

    public static int size() {
        return HOOKS.size();
    }

    /**
     * Sorts a copy by key and leaves registration order in HOOKS as it is; Collections.sort is
     * stable, so records that share a key, such as one method hooked by two owners, stay in the
     * order they were added.
     */
    public static List<Record> snapshot() {
        ArrayList<Record> records = new ArrayList<>(HOOKS);
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record left, Record right) {
                return left.key.compareTo(right.key);
            }
        });
        return records;
    }

    /**
     * Builds keys such as "static com.example.Foo#bar(int,java.lang.String)" or, for a
     * constructor, "com.example.Foo#<init>()"; Class.getName gives binary names, so an int array
     * parameter appears as "[I".
     */
    public static String signature(@NonNull Executable executable) {
        StringBuilder builder = new StringBuilder();
        if (Modifier.isStatic(executable.getModifiers())) {
            builder.append("static ");
        }
        builder.append(executable.getDeclaringClass().getName())
                .append('#');
        if (executable instanceof Method) {
            builder.append(((Method) executable).getName());
        } else {
            builder.append("<init>");
        }
        builder.append('(');
        Class<?>[] paramTypes = executable.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(paramTypes[i].getName());
        }
        builder.append(')');
        return builder.toString();
    }

    public static List<String> dump() {
        List<String> result = new ArrayList<>(HOOKS.size());
        for (Record record : snapshot()) {
            result.add(record.key);
        }
        return result;
    }

    /**
     * Because dump is sorted, equal keys sit next to each other, and keeping the first of each
     * gives one line per hooked executable: keys [a, a, b] become [a, b].
     */
    public static List<String> dumpUnique() {
        List<String> raw = dump();
        List<String> result = new ArrayList<>(raw.size());
        for (String key : raw) {
            if (!result.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    public static void dumpToLog() {
        // Logs the size first, then every key in sorted order, duplicates included.
        FbaLog.i("[HOOK REGISTRY] size=" + HOOKS.size());
        for (String key : dump()) {
            FbaLog.i("[HOOK REGISTRY] " + key);
        }
    }

    /**
     * This can be called before the host Application exists; the first check runs on the calling
     * thread and any retries run on the main thread.
     */
    public static void dumpToFileWhenReady() {
        dumpToFile(0);
    }

    private static void dumpToFile(int attempt) {
        try {
            Application app = Host.currentApplication();
            if (app == null) {
                // Retry on the main looper until the application context becomes available.
                if (attempt >= 20) {
                    FbaLog.w("[HOOK REGISTRY] no application context after retries, file dump skipped");
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> dumpToFile(attempt + 1), 500L);
                return;
            }
            File dir = new File(app.getCacheDir(), "fuckbiliads");
            if (!dir.exists() && !dir.mkdirs()) {
                FbaLog.w("[HOOK REGISTRY] cannot create " + dir);
                return;
            }
            File file = new File(dir, "current-hooks.txt");
            // Opening with append false overwrites the previous dump each time.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, false), "UTF-8"));
            List<String> unique = dumpUnique();
            try {
                // The header shows both counts: handles counts every record, duplicates included,
                // and unique counts distinct signatures.
                out.write("# libxposed API 102 hook registry, handles=" + HOOKS.size() +
                        ", unique=" + unique.size());
                out.newLine();
                for (String line : unique) {
                    out.write(line);
                    out.newLine();
                }
            } finally {
                out.close();
            }
            FbaLog.i("[HOOK REGISTRY] written " + file.getAbsolutePath() +
                    ", handles=" + HOOKS.size() + ", unique=" + unique.size());
        } catch (Throwable t) {
            // Any failure is only logged, not thrown to the caller, including an I/O error after
            // the writer opened, which the finally block still closes.
            FbaLog.e("[HOOK REGISTRY] file dump failed", t);
        }
    }

    /**
     * Immutable entry that pairs a hook handle with its owner name and the signature key that
     * snapshot sorts by.
     */
    public static final class Record {
        public final XposedInterface.HookHandle handle;
        public final String key;
        public final String owner;

        Record(XposedInterface.HookHandle handle, Executable executable, String owner) {
            this.handle = handle;
            this.key = signature(executable);
            this.owner = owner;
        }
    }
}
