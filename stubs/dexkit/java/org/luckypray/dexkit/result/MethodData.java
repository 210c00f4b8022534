// DexKit stand-in (org.luckypray:dexkit is not served here): reads the APK's dex with dexlib2.
package org.luckypray.dexkit.result;

import org.jf.dexlib2.ReferenceType;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.luckypray.dexkit.DexKitBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DexKit's method result (see DexKitBridge): a method of the APK, or one it calls
 * that is declared elsewhere (then only its reference is known: no modifiers, strings or calls).
 */
public final class MethodData {
    private final MethodReference ref;
    private final Method def;
    private final DexKitBridge bridge;

    public MethodData(MethodReference ref, Method def, DexKitBridge bridge) {
        this.ref = ref;
        this.def = def;
        this.bridge = bridge;
    }

    public String getClassName() {
        return ClassData.nameOf(ref.getDefiningClass());
    }

    public String getMethodName() {
        return ref.getName();
    }

    public int getModifiers() {
        return def == null ? 0 : def.getAccessFlags();
    }

    public List<String> getParamTypeNames() {
        List<String> result = new ArrayList<>();
        for (CharSequence type : ref.getParameterTypes()) result.add(ClassData.nameOf(type.toString()));
        return result;
    }

    public String getReturnTypeName() {
        return ClassData.nameOf(ref.getReturnType());
    }

    public ClassData getReturnType() {
        return bridge.classOf(getReturnTypeName());
    }

    /** The string constants the method's code loads (const-string). */
    public List<String> getUsingStrings() {
        List<String> result = new ArrayList<>();
        for (ReferenceInstruction insn : references(ReferenceType.STRING)) {
            result.add(((StringReference) insn.getReference()).getString());
        }
        return result;
    }

    /** The methods the method's code calls (invoke-*), in code order. */
    public List<MethodData> getInvokes() {
        List<MethodData> result = new ArrayList<>();
        for (ReferenceInstruction insn : references(ReferenceType.METHOD)) {
            result.add(bridge.methodOf((MethodReference) insn.getReference()));
        }
        return result;
    }

    private List<ReferenceInstruction> references(int type) {
        List<ReferenceInstruction> result = new ArrayList<>();
        if (def == null || def.getImplementation() == null) return result;
        for (Instruction insn : def.getImplementation().getInstructions()) {
            if (insn instanceof ReferenceInstruction
                    && ((ReferenceInstruction) insn).getReferenceType() == type) {
                result.add((ReferenceInstruction) insn);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClassName() + "." + getMethodName() + getParamTypeNames() + getReturnTypeName();
    }
}
