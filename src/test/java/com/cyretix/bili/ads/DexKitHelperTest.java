/*
 * Checks that DexKitHelper resolves class and method names of the host APK from code shape alone.
 * It then checks that a name stays null once two classes fit its pattern, while the other names
 * still resolve. For the second part, the live room class is copied under a new name into a
 * classes2.dex, and that dex is appended to a copy of the APK. DexKitHelper is then run again on
 * the copy.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyretix.bili.ads.ui.FbaLog;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MultiDexContainer;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DexKitHelperTest {
    /**
     * Dotted name expected for NATIVE_WEBVIEW_SUB_CLASS_NAME; the class with this name is also the
     * one cloned below.
     */
    private static final String LIVE = "com.bilibili.bililive.room.ui.web.b";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void namesFoundByShapeAndTwoFitsStayNull() throws Exception {
        // host.apk must name an APK that holds all the classes asserted below.
        String apk = System.getProperty("host.apk");
        DexKitHelper kit = new DexKitHelper(apk);
        assertEquals("tv.danmaku.bili.splash.ad.page.BaseSplash", kit.BASE_SPLASH_CLASS_NAME);
        assertEquals("Kf", kit.SPLASH_READY_METHOD_NAME);
        assertEquals("Mf", kit.SPLASH_SKIP_METHOD_NAME);
        assertEquals("com.bilibili.ship.theseus.united.player.mediaplay.network.d",
                kit.NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME);
        assertEquals("a", kit.NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME);
        assertEquals(LIVE, kit.NATIVE_WEBVIEW_SUB_CLASS_NAME);

        // the same APK plus classes2.dex holding a second live room client of the same shape
        String second = "Lcom/bilibili/bililive/room/ui/web/c;";
        // Every dex entry is searched, because the class may sit in any of them. The APK must
        // contain LIVE, or live stays null and the copy loop fails.
        ClassDef live = null;
        MultiDexContainer<?> container = DexFileFactory.loadDexContainer(new File(apk), Opcodes.getDefault());
        for (String entry : container.getDexEntryNames()) {
            for (ClassDef def : container.getEntry(entry).getDexFile().getClasses()) {
                // Turns the dotted name into a dex descriptor: com.bilibili.bililive.room.ui.web.b
                // becomes Lcom/bilibili/bililive/room/ui/web/b;.
                if (def.getType().equals("L" + LIVE.replace('.', '/') + ";")) live = def;
            }
        }
        List<Method> methods = new ArrayList<>();
        // Methods keep their code but are owned by the new type, so both classes fit the same
        // shape.
        for (Method m : live.getMethods()) {
            methods.add(new ImmutableMethod(second, m.getName(), m.getParameters(), m.getReturnType(),
                    m.getAccessFlags(), m.getAnnotations(), m.getHiddenApiRestrictions(), m.getImplementation()));
        }
        File dex = temp.newFile("classes2.dex");
        // The copy has no source file and no fields; it has only the original's flags, superclass,
        // interfaces, annotations and methods.
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(),
                Collections.singleton(new ImmutableClassDef(second, live.getAccessFlags(), live.getSuperclass(),
                        live.getInterfaces(), null, live.getAnnotations(), Collections.emptyList(), methods))));
        File twoFits = temp.newFile("two-fits.apk");
        // All original entries are copied by name, and classes2.dex is added last. If the original
        // already had a classes2.dex, putNextEntry would throw a ZipException for the duplicate
        // name.
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(twoFits))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                // A new ZipEntry carries only the name, so each entry is compressed again rather
                // than reusing the old entry's sizes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("classes2.dex"));
            out.write(Files.readAllBytes(dex.toPath()));
        }

        kit = new DexKitHelper(twoFits.getPath());
        // With two classes fitting, the WebView name is left null and the log records more than
        // one match.
        assertNull(kit.NATIVE_WEBVIEW_SUB_CLASS_NAME);
        assertTrue(FbaLog.recent(), FbaLog.recent().contains("[DEXKIT] 直播间 WebView 类 匹配到多个"));
        // The skip and toast names come from classes that were not cloned, so they resolve as
        // before.
        assertEquals("Mf", kit.SPLASH_SKIP_METHOD_NAME);
        assertEquals("a", kit.NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME);
    }
}
