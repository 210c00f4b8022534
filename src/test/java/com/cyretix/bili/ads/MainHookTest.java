/*
 * Starts the module for an unrelated package and then for the host package, and checks the hooks
 * and the status summary after each.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyretix.bili.ads.core.HookRegistry;
import com.cyretix.bili.ads.ui.FbaRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.framework.Framework;

@RunWith(RobolectricTestRunner.class)
public class MainHookTest {

    @Test
    public void hostPackageGetsHooksAndStatusOthersNone() throws Exception {
        // Framework.start is called directly, because HostProcess.start refuses a second package
        // in one JVM.
        Framework.start("com.example.other");
        assertEquals(0, Framework.hooked().size());
        assertEquals("未执行", FbaRuntime.summary());

        Framework.start("tv.danmaku.bili");
        assertTrue(Framework.hooked().size() > 10);
        // HookRegistry.dump must hold one entry per registered hook.
        assertEquals(HookRegistry.size(), HookRegistry.dump().size());
        assertTrue(FbaRuntime.summary(), FbaRuntime.summary().contains("小视频✓"));
        assertTrue(FbaRuntime.summary(), FbaRuntime.summary().contains("设置入口✓"));
    }
}
