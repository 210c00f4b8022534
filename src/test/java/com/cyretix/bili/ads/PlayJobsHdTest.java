/*
 * Starts the module in the HD host package and calls each three-argument NetworkShowToastService
 * method that takes a String and a boolean. Each one must be hooked, must return Unit, and must
 * show no toast.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bilibili.ship.theseus.united.player.mediaplay.network.NetworkShowToastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import stubs.framework.Framework;

/** Job 10 on the HD build. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsHdTest {

    @Test
    public void job10FreeDataToastHd() throws Throwable {
        HostProcess.start("tv.danmaku.bilibilihd");
        NetworkShowToastService service = new NetworkShowToastService(RuntimeEnvironment.getApplication());
        // This continuation does nothing when resumed. Getting Unit.INSTANCE back means the call
        // finished at once rather than suspending.
        Continuation<Unit> continuation = new Continuation<>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        int count = 0;
        for (Method method : NetworkShowToastService.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Only methods with three parameters that start with String and boolean are checked;
            // any other method is skipped.
            if (types.length != 3 || types[0] != String.class || types[1] != boolean.class) continue;
            assertTrue(method.toString(), Framework.hooked().contains(method));
            assertSame(Unit.INSTANCE, Framework.call(method, service, "免流", true, continuation));
            count++;
        }
        // Exactly two such methods are expected, and together they must have shown no toast.
        assertEquals(2, count);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
