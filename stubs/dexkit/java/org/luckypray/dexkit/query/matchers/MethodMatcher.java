// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.result.MethodData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for DexKit's method matcher (see DexKitBridge): every condition set must hold. Type
 * names are Java names ("boolean", "void", "android.webkit.WebView"); a null parameter type
 * matches any.
 */
public final class MethodMatcher {
    private String name;
    private String declaredClass;
    private int modifiers;
    private Integer paramCount;
    private List<String> paramTypes;
    private String returnType;
    private ClassMatcher returnTypeMatcher;
    private final List<String> usingStrings = new ArrayList<>();
    private final List<MethodMatcher> invokes = new ArrayList<>();

    public static MethodMatcher create() {
        return new MethodMatcher();
    }

    public MethodMatcher name(String value) {
        name = value;
        return this;
    }

    public MethodMatcher declaredClass(String className) {
        declaredClass = className;
        return this;
    }

    /** All these modifier bits must be set. */
    public MethodMatcher modifiers(int value) {
        modifiers = value;
        return this;
    }

    public MethodMatcher paramCount(int count) {
        paramCount = count;
        return this;
    }

    public MethodMatcher paramTypes(String... types) {
        paramTypes = Arrays.asList(types);
        return this;
    }

    public MethodMatcher returnType(String typeName) {
        returnType = typeName;
        return this;
    }

    public MethodMatcher returnType(ClassMatcher type) {
        returnTypeMatcher = type;
        return this;
    }

    /** Each string must be contained in a string constant the method loads. */
    public MethodMatcher usingStrings(String... strings) {
        usingStrings.addAll(Arrays.asList(strings));
        return this;
    }

    /** One of the methods this method calls must match. */
    public MethodMatcher addInvoke(MethodMatcher invoke) {
        invokes.add(invoke);
        return this;
    }

    public boolean matches(MethodData data) {
        if (name != null && !name.equals(data.getMethodName())) return false;
        if (declaredClass != null && !declaredClass.equals(data.getClassName())) return false;
        if ((data.getModifiers() & modifiers) != modifiers) return false;
        List<String> params = data.getParamTypeNames();
        if (paramCount != null && params.size() != paramCount) return false;
        if (paramTypes != null) {
            if (params.size() != paramTypes.size()) return false;
            for (int i = 0; i < params.size(); i++) {
                if (paramTypes.get(i) != null && !paramTypes.get(i).equals(params.get(i))) return false;
            }
        }
        if (returnType != null && !returnType.equals(data.getReturnTypeName())) return false;
        if (returnTypeMatcher != null && !returnTypeMatcher.matches(data.getReturnType())) return false;
        for (String wanted : usingStrings) {
            boolean found = false;
            for (String used : data.getUsingStrings()) found |= used.contains(wanted);
            if (!found) return false;
        }
        for (MethodMatcher wanted : invokes) {
            boolean found = false;
            for (MethodData invoked : data.getInvokes()) found |= wanted.matches(invoked);
            if (!found) return false;
        }
        return true;
    }
}
