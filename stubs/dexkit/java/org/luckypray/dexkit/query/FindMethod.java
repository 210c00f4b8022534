// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for DexKit's method query (see DexKitBridge). */
public final class FindMethod {
    private final List<String> packages = new ArrayList<>();
    private MethodMatcher matcher = MethodMatcher.create();

    public static FindMethod create() {
        return new FindMethod();
    }

    /** Only classes in these packages (or below them) are searched; all when none is given. */
    public FindMethod searchPackages(String... names) {
        packages.addAll(Arrays.asList(names));
        return this;
    }

    public FindMethod matcher(MethodMatcher value) {
        matcher = value;
        return this;
    }

    public boolean searches(String className) {
        if (packages.isEmpty()) return true;
        for (String name : packages) {
            if (className.startsWith(name + ".")) return true;
        }
        return false;
    }

    public boolean matches(MethodData data) {
        return matcher.matches(data);
    }
}
