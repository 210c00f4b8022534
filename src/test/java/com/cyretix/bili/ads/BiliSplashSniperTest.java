/*
 * Checks the splash hooks on the pink package. It covers the canned OkHttp answers for the splash
 * endpoints and the host calls on SplashManager and MainSplashHelper. It also checks that the page
 * leaves after the boolean-taking call, that ad and brand splash pages are hidden according to the
 * preferences, and that the hot splash closes after its delay. The last test covers the shell
 * window's background being recoloured and then restored. Each test begins with HostProcess.start
 * for tv.danmaku.bili, host methods are invoked through Framework.call, and the main Looper is
 * advanced by hand to reach posted work.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyretix.bili.ads.ui.FbaPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubs.framework.Framework;
import tv.danmaku.bili.splash.ad.core.SplashManager;
import tv.danmaku.bili.splash.ad.model.SplashOrder;
import tv.danmaku.bili.splash.ad.page.BaseSplash;
import tv.danmaku.bili.splash.ad.page.VideoSplash;
import tv.danmaku.bili.splash.brand.BrandSplashFragment;
import tv.danmaku.bili.ui.splash.HotSplashActivity;
import tv.danmaku.bili.ui.splash.MainSplashHelper;
import tv.danmaku.bili.ui.splash.SplashShellActivity;
import tv.danmaku.bili.ui.splash.ad.model.Splash;

/** The splash jobs on the pink build. */
@RunWith(RobolectricTestRunner.class)
public class BiliSplashSniperTest {
    /**
     * The lookup fails as an AssertionError through method, since a static initializer cannot
     * throw a checked exception. It is used to run onCreate with a null Bundle on activities built
     * but not created.
     */
    private static final Method ON_CREATE = method(Activity.class, "onCreate", Bundle.class);

    @Before
    public void start() throws Exception {
        HostProcess.start("tv.danmaku.bili");
    }

    @Test
    public void splashRequestsAnsweredEmptyWithoutNetwork() throws Throwable {
        // the next application interceptor answers for app.bilibili.com in place of the network
        List<String> reachedChain = new ArrayList<>();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (!request.url().host().equals("app.bilibili.com")) return chain.proceed(request);
            reachedChain.add(request.url().encodedPath());
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(204)
                    .message("chain").body(ResponseBody.create("", null)).build();
        });
        Method build = method(OkHttpClient.Builder.class, "build");
        OkHttpClient client = (OkHttpClient) Framework.call(build, builder);
        // build is called twice on the same builder and the builder still holds only two
        // interceptors: the test's own and one more. So repeated builds must not add the extra one
        // again.
        Framework.call(build, builder);
        assertEquals(2, builder.interceptors().size());

        // Each splash path is paired with a fragment that its canned body must contain.
        String[][] paths = {{"/x/v2/splash/list", "\"keep_ids\":[]"}, {"/x/v2/splash/show", "\"show\":[]"},
                {"/x/v2/splash/brand/list", "\"collection_list\":[]"}};
        for (String[] path : paths) {
            try (Response response = get(client, "https://app.bilibili.com" + path[0])) {
                assertEquals(200, response.code());
                assertEquals("blocked", response.header("X-BiliSplashSniper"));
                String body = response.body().string();
                assertTrue(body, body.startsWith("{\"code\":0,") && body.contains(path[1]));
            }
        }
        // None of the three requests reached the test's interceptor, so the canned answer came
        // before it.
        assertTrue(reachedChain.isEmpty());

        // Port 0 lets the system choose a free port. The server serves the splash list path under
        // another host, and its reply must come back untouched and without the marker header, so
        // only app.bilibili.com is matched.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // 6 is the byte length of "served".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("served".getBytes());
            exchange.close();
        });
        server.start();
        try (Response response = get(client, "http://127.0.0.1:" + server.getAddress().getPort() + paths[0][0])) {
            assertEquals("served", response.body().string());
            assertNull(response.header("X-BiliSplashSniper"));
        } finally {
            server.stop(0);
        }

        // With splash blocking off, the request goes on to the test's interceptor. That
        // interceptor answers 204 and records the path, so reachedChain ends with just this one
        // path.
        FbaPrefs.setBlockSplash(false);
        try (Response response = get(client, "https://app.bilibili.com" + paths[0][0])) {
            assertEquals(204, response.code());
        }
        assertEquals(List.of(paths[0][0]), reachedChain);
    }

    @Test
    public void cachedPageNeverBuiltAndNoDecisionGate() throws Throwable {
        assertNull(Framework.call(method(SplashManager.class, "b", SplashOrder.class), null, new SplashOrder(7)));
        // Unlike the HD test, where this call returns null, it must still return a value on this
        // build.
        assertNotNull(Framework.call(method(MainSplashHelper.class, "c", Splash.class, boolean.class),
                null, new Splash(7), true));
    }

    @Test
    public void readyCallbackSkipsThePage() throws Throwable {
        Method ready = method(BaseSplash.class, "Kf", boolean.class);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BaseSplash page = add(activity, new BaseSplash());
        // After the call with true, the page must not be shown, its exit reason must be skip, and
        // the Activity must be finishing.
        Framework.call(ready, page, true);
        assertFalse(page.shown);
        assertEquals("skip", page.exitReason);
        assertTrue(activity.isFinishing());

        // a video page's skip throws before its view exists: the page is left through Nf(null, null, false)
        VideoSplash video = new VideoSplash();
        Framework.call(ready, video, true);
        assertEquals("exit", video.exitReason);
    }

    @Test
    public void splashPagesHiddenAndHotSplashClosed() throws Throwable {
        Method viewCreated = method(Fragment.class, "performViewCreated");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // There are two passes with opposite settings: first ad blocking off and brand hiding on,
        // then the reverse. Each page's visibility must flip between the passes.
        for (boolean on : new boolean[]{false, true}) {
            FbaPrefs.setBlockSplash(on);
            FbaPrefs.setBrandSplashBlock(!on);
            Fragment ad = add(activity, new VideoSplash());
            Fragment brand = add(activity, new BrandSplashFragment());
            // performViewCreated is called after commitNow has given each page its view, so
            // requireView then reads the visibility the hook left.
            Framework.call(viewCreated, ad);
            Framework.call(viewCreated, brand);
            assertEquals(on ? View.GONE : View.VISIBLE, ad.requireView().getVisibility());
            assertEquals(on ? View.VISIBLE : View.GONE, brand.requireView().getVisibility());
        }

        ActivityController<HotSplashActivity> hot = Robolectric.buildActivity(HotSplashActivity.class);
        Framework.call(ON_CREATE, hot.get(), (Object) null);
        long created = SystemClock.uptimeMillis();
        // the delay is posted to the decor view, so it runs from the decor's attach at the first frame
        hot.start().resume().visible();
        long attached = SystemClock.uptimeMillis();
        // attached is never earlier than created, so advancing the clock to created + 299 stays
        // short of 300 ms counted from either moment, and nothing may have finished yet.
        idle(created + 299 - attached);
        assertFalse(hot.get().isFinishing());
        // This moves the clock to exactly attached + 300, when the delay counted from the decor's
        // attach has just passed.
        idle(attached + 300 - SystemClock.uptimeMillis());
        assertTrue(hot.get().isFinishing());
    }

    @Test
    public void splashShellRecolouredByThemeThenRestored() throws Throwable {
        for (String theme : new String[]{"dark", "light"}) {
            FbaPrefs.setSplashTheme(theme);
            ColorDrawable colour = new ColorDrawable(Color.RED);
            LayerDrawable splash = new LayerDrawable(new Drawable[]{colour, new GradientDrawable()});
            Window window = createShell(splash);
            Drawable shown = window.getDecorView().getBackground();
            // With dark, the first layer of the shown background must have the hook's dark colour,
            // and with light it must be white. The original ColorDrawable must keep its red, so
            // the hook does not alter the layer it was given.
            assertEquals(theme.equals("dark") ? 0xFF17181A : Color.WHITE,
                    ((ColorDrawable) ((LayerDrawable) shown).getDrawable(0)).getColor());
            assertEquals(Color.RED, colour.getColor());
            // After 4000 ms on the main looper, the window's background must be the very
            // LayerDrawable it started with.
            idle(4000);
            assertSame(splash, window.getDecorView().getBackground());
        }
        // A layer list whose first layer is not a ColorDrawable must be left in place unchanged.
        LayerDrawable noColour = new LayerDrawable(new Drawable[]{new GradientDrawable()});
        assertSame(noColour, createShell(noColour).getDecorView().getBackground());
    }

    private static Window createShell(Drawable background) throws Throwable {
        SplashShellActivity shell = Robolectric.buildActivity(SplashShellActivity.class).get();
        Window window = shell.getWindow();
        // getDecorView creates the decor first, so the background set next is on the window before
        // onCreate runs.
        window.getDecorView();
        window.setBackgroundDrawable(background);
        Framework.call(ON_CREATE, shell, (Object) null);
        return window;
    }

    private static <T extends Fragment> T add(FragmentActivity activity, T page) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    private static Response get(OkHttpClient client, String url) throws Exception {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    private static void idle(long millis) {
        // The Robolectric main looper is paused, and idleFor advances its clock and runs every
        // task that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Method method(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }
}
