// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.result.ClassData;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for DexKit's class matcher (see DexKitBridge): every condition set must hold. */
public final class ClassMatcher {
    private String className;
    private ClassMatcher superClass;
    private final List<ClassMatcher> interfaces = new ArrayList<>();

    public static ClassMatcher create() {
        return new ClassMatcher();
    }

    public ClassMatcher className(String name) {
        className = name;
        return this;
    }

    /** The direct superclass must have that name. */
    public ClassMatcher superClass(String name) {
        superClass = create().className(name);
        return this;
    }

    /** One of the class's own interfaces must match. */
    public ClassMatcher addInterface(ClassMatcher matcher) {
        interfaces.add(matcher);
        return this;
    }

    public boolean matches(ClassData data) {
        if (data == null) return false;
        if (className != null && !className.equals(data.getName())) return false;
        if (superClass != null && !superClass.matches(data.getSuperClass())) return false;
        for (ClassMatcher wanted : interfaces) {
            boolean found = false;
            for (ClassData type : data.getInterfaces()) found |= wanted.matches(type);
            if (!found) return false;
        }
        return true;
    }
}
