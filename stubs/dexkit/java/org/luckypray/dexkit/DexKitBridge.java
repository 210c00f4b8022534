// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MultiDexContainer;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for DexKit's bridge (org.luckypray:dexkit, a native library, is not served here). It
 * reads every classes*.dex of an APK with dexlib2 and answers the queries this module makes by
 * walking those class definitions.
 */
public final class DexKitBridge implements Closeable {
    private final Map<String, ClassDef> classes;

    private DexKitBridge(Map<String, ClassDef> classes) {
        this.classes = classes;
    }

    /** Opens the APK; null when it can't be read as one. */
    public static DexKitBridge create(String apkPath) {
        try {
            MultiDexContainer<?> container = DexFileFactory.loadDexContainer(new File(apkPath), Opcodes.getDefault());
            Map<String, ClassDef> classes = new LinkedHashMap<>();
            for (String entry : container.getDexEntryNames()) {
                for (ClassDef def : container.getEntry(entry).getDexFile().getClasses()) {
                    classes.putIfAbsent(ClassData.nameOf(def.getType()), def);
                }
            }
            return new DexKitBridge(classes);
        } catch (Exception e) {
            return null;
        }
    }

    public List<ClassData> findClass(FindClass query) {
        List<ClassData> result = new ArrayList<>();
        for (ClassDef def : classes.values()) {
            ClassData data = new ClassData(def, this);
            if (query.matches(data)) result.add(data);
        }
        return result;
    }

    public List<MethodData> findMethod(FindMethod query) {
        List<MethodData> result = new ArrayList<>();
        for (Map.Entry<String, ClassDef> entry : classes.entrySet()) {
            if (!query.searches(entry.getKey())) continue;
            for (Method method : entry.getValue().getMethods()) {
                MethodData data = new MethodData(method, method, this);
                if (query.matches(data)) result.add(data);
            }
        }
        return result;
    }

    /** The method a call refers to, with its code when the APK declares it. */
    public MethodData methodOf(MethodReference ref) {
        MethodData wanted = new MethodData(ref, null, this);
        ClassDef owner = classes.get(wanted.getClassName());
        if (owner != null) {
            for (Method method : owner.getMethods()) {
                MethodData data = new MethodData(method, method, this);
                if (data.toString().equals(wanted.toString())) return data;
            }
        }
        return wanted;
    }

    /** The class of that name when it is in the APK, else one known only by its name. */
    public ClassData classOf(String name) {
        ClassDef def = classes.get(name);
        return def == null ? new ClassData(name) : new ClassData(def, this);
    }

    /**
     * Empty here, so queries still work after close; DexKit's own close releases its native
     * bridge.
     */
    @Override
    public void close() {
    }
}
