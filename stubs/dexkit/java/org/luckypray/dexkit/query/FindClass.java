// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

/** Stand-in for DexKit's class query (see DexKitBridge). */
public final class FindClass {
    private ClassMatcher matcher = ClassMatcher.create();

    public static FindClass create() {
        return new FindClass();
    }

    public FindClass matcher(ClassMatcher value) {
        matcher = value;
        return this;
    }

    public boolean matches(ClassData data) {
        return matcher.matches(data);
    }
}
