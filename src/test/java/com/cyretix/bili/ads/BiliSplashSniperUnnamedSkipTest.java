/*
 * Builds a copy of the host APK in which the page method Kf first calls
 * startPostponedEnterTransition() on itself. It then starts the module on that copy and checks
 * that, when the skip method has no single name, the module ends the splash by finishing the
 * activity. The dex is rewritten with dexlib2 and its path is stored in the host.apk property
 * before HostProcess.start runs. The test then attaches a BaseSplash page to a FragmentActivity
 * and calls Kf(true) through Framework.call.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.cyretix.bili.ads.ui.FbaLog;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.framework.Framework;
import tv.danmaku.bili.splash.ad.page.BaseSplash;

/**
 * The pink build's display fallback when DexKitHelper can't name the skip: the host APK is one in
 * which the page's ready callback calls a second zero-argument method of the page besides the skip.
 */
@RunWith(RobolectricTestRunner.class)
public class BiliSplashSniperUnnamedSkipTest {
    /**
     * Dex type descriptor of BaseSplash, the only class twoSkipsApk rebuilds; every other class is
     * copied as it is.
     */
    private static final String PAGE = "Ltv/danmaku/bili/splash/ad/page/BaseSplash;";

    @Before
    public void start() throws Exception {
        // Temp files made by twoSkipsApk have names that start with two-skips, so this check skips
        // the rewrite when the property already points at one. Without it, a later test would
        // rewrite its own output and add a second call. host.apk must be set before this runs.
        if (!System.getProperty("host.apk").contains("two-skips")) System.setProperty("host.apk", twoSkipsApk());
        // HostProcess.start starts the module only on its first call in this JVM, so the property
        // has to be swapped before this line.
        HostProcess.start("tv.danmaku.bili");
    }

    @Test
    public void unnamedSkipFinishesThePageActivity() throws Throwable {
        // The log line records that the skip method search found more than one match;
        // DexKitHelperTest shows that such a search leaves the name null, which is the case this
        // test needs. The recent log is the failure message.
        assertTrue(FbaLog.recent(), FbaLog.recent().contains("[DEXKIT] 开屏跳过方法 匹配到多个"));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BaseSplash page = new BaseSplash();
        // commitNow attaches the page at once, so it is inside the activity before Kf runs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Called through Framework.call so that whatever the module installed on Kf takes part in
        // the call.
        Framework.call(BaseSplash.class.getMethod("Kf", boolean.class), page, true);
        // Expected result when no skip name is known: the page is not shown, no exit reason is
        // recorded, and the activity is finishing instead.
        assertFalse(page.shown);
        assertNull(page.exitReason);
        assertTrue(activity.isFinishing());
    }

    /** The host APK with the ready callback Kf also calling startPostponedEnterTransition() first. */
    private static String twoSkipsApk() throws Exception {
        // Gathers the classes for the new dex, with BaseSplash replaced by a rebuilt copy.
        List<ClassDef> classes = new ArrayList<>();
        for (ClassDef def : DexFileFactory.loadDexFile(System.getProperty("host.apk"), Opcodes.getDefault()).getClasses()) {
            if (!def.getType().equals(PAGE)) {
                classes.add(def);
                continue;
            }
            List<Method> methods = new ArrayList<>();
            for (Method m : def.getMethods()) {
                MethodImplementation code = m.getImplementation();
                if (m.getName().equals("Kf")) {
                    // The new body is one invoke-virtual of startPostponedEnterTransition on this,
                    // followed by every original instruction of Kf in order.
                    List<Instruction> instructions = new ArrayList<>();
                    // p0 (this) is the second-to-last register: Kf takes this and one boolean
                    instructions.add(new ImmutableInstruction35c(Opcode.INVOKE_VIRTUAL, 1, code.getRegisterCount() - 2,
                            0, 0, 0, 0, new ImmutableMethodReference(PAGE, "startPostponedEnterTransition", List.of(), "V")));
                    code.getInstructions().forEach(instructions::add);
                    // Keeping the register count means the invoke reads a register the method
                    // already has. Branch targets in dexlib2 instructions are relative offsets, so
                    // they still match after every instruction moves down by the same amount.
                    code = new ImmutableMethodImplementation(code.getRegisterCount(), instructions, null, null);
                }
                // Each method is rebuilt as an ImmutableMethod, changed or not, so the whole list
                // can go into the new class definition.
                methods.add(new ImmutableMethod(PAGE, m.getName(), m.getParameters(), m.getReturnType(),
                        m.getAccessFlags(), m.getAnnotations(), m.getHiddenApiRestrictions(), code));
            }
            // The class keeps its flags, superclass, interfaces, source file, annotations and
            // fields; only the method list differs.
            classes.add(new ImmutableClassDef(PAGE, def.getAccessFlags(), def.getSuperclass(), def.getInterfaces(),
                    def.getSourceFile(), def.getAnnotations(), def.getFields(), methods));
        }
        // The prefix two-skips is what start() looks for in host.apk.
        File dex = File.createTempFile("two-skips", ".dex");
        File apk = File.createTempFile("two-skips", ".apk");
        dex.deleteOnExit();
        apk.deleteOnExit();
        // The dex is written to disk first, because the zip below takes its bytes from that file.
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), classes));
        // The APK is a zip with a single classes.dex entry. try-with-resources closes the stream
        // so the zip is complete before its path is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(Files.readAllBytes(dex.toPath()));
        }
        return apk.getPath();
    }
}
