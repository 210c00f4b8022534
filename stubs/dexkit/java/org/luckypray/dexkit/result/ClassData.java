// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.result;

import org.jf.dexlib2.iface.ClassDef;
import org.luckypray.dexkit.DexKitBridge;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for DexKit's class result (see DexKitBridge). */
public final class ClassData {
    private final String name;
    private final ClassDef def;
    private final DexKitBridge bridge;

    public ClassData(ClassDef def, DexKitBridge bridge) {
        this.name = nameOf(def.getType());
        this.def = def;
        this.bridge = bridge;
    }

    /** A class outside the APK (the framework's, say): only its name is known. */
    public ClassData(String name) {
        this.name = name;
        this.def = null;
        this.bridge = null;
    }

    public String getName() {
        return name;
    }

    /** Directly implemented interfaces; none for a class outside the APK. */
    public List<ClassData> getInterfaces() {
        List<ClassData> result = new ArrayList<>();
        if (def != null) {
            for (String type : def.getInterfaces()) result.add(bridge.classOf(nameOf(type)));
        }
        return result;
    }

    /** The superclass; null for java.lang.Object and for a class outside the APK. */
    public ClassData getSuperClass() {
        if (def == null || def.getSuperclass() == null) return null;
        return bridge.classOf(nameOf(def.getSuperclass()));
    }

    /**
     * A type descriptor as a Java type name: "Lcom/a/B$C;" to "com.a.B$C", "Z" to "boolean",
     * "[I" to "int[]".
     */
    public static String nameOf(String descriptor) {
        if (descriptor.startsWith("[")) return nameOf(descriptor.substring(1)) + "[]";
        if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
            return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        }
        switch (descriptor) {
            case "V": return "void";
            case "Z": return "boolean";
            case "B": return "byte";
            case "S": return "short";
            case "C": return "char";
            case "I": return "int";
            case "J": return "long";
            case "F": return "float";
            case "D": return "double";
            default: return descriptor;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
