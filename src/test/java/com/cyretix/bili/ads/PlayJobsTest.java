package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Space;

import com.bilibili.ad.adview.videodetail.pausedpage.AdPausedPagePanel;
import com.bilibili.ad.adview.videodetail.relate.AdRelateViewEntry;
import com.bilibili.ad.adview.videodetail.relate.AdVideoRelateService;
import com.bilibili.ad.adview.videodetail.underplayer.AdUnderPlayerService;
import com.bilibili.ad.adview.videodetail.underplayer.AdUnderPlayerView;
import com.bilibili.bililive.room.ui.web.b;
import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayerCallback;
import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.ScrollBehavior;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import stubs.framework.Framework;

/** Jobs 10 (pink), 11, 12 and 13 on the pink build. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;

    @Before
    public void start() throws Exception {
        HostProcess.start("tv.danmaku.bili");
        app = RuntimeEnvironment.getApplication();
    }

    /** An APK holding no code. */
    private ApplicationInfo emptyApk() throws Exception {
        File apk = temp.newFile("empty.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        ApplicationInfo info = new ApplicationInfo();
        info.sourceDir = apk.getPath();
        return info;
    }

    @Test
    public void job11PlayPageAds() throws Throwable {
        Method under = AdUnderPlayerService.class.getMethod("getUpperAdView", ViewGroup.class);
        Method relate = AdVideoRelateService.class.getMethod("getAdRelateView",
                ViewGroup.class, int.class, boolean.class);
        assertTrue(Framework.hooked().containsAll(List.of(under, relate)));
        FrameLayout container = new FrameLayout(app);
        AdUnderPlayerService service = new AdUnderPlayerService("cb-7");

        FbaPrefs.setBlockPlay(true);
        IAdUnderPlayerCallback blank = (IAdUnderPlayerCallback) Framework.call(under, service, container);
        assertTrue(blank.getRootView() instanceof Space);
        assertTrue(blank.isBlankView());
        assertEquals(0, blank.getViewHeight());
        assertSame(ScrollBehavior.Hide, blank.getScrollBehavior());
        assertEquals("cb-7", blank.getAdCb());
        assertNull(Framework.call(relate, new AdVideoRelateService(), container, 3, false));

        FbaPrefs.setBlockPlay(false);
        assertTrue(Framework.call(under, service, container) instanceof AdUnderPlayerView);
        assertTrue(Framework.call(relate, new AdVideoRelateService(), container, 3, false)
                instanceof AdRelateViewEntry);

        assertEquals(0, PlayPageAdSniper.hook(getClass().getClassLoader(), emptyApk()));
        assertTrue(FbaLog.recent().contains("[PLAY] Gripper 接口特征 Hook 数量=0"));
    }

    @Test
    public void job12PausedPagePanel() throws Throwable {
        Method create = AdPausedPagePanel.class.getMethod("onCreateView", ViewGroup.class);
        assertNull(Framework.call(create, new AdPausedPagePanel(), new FrameLayout(app)));

        // a build without the panel class
        String panel = AdPausedPagePanel.class.getName();
        ClassLoader without = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(panel)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        int hooks = Framework.hooked().size();
        HdAdSniper.hook(without, emptyApk());
        assertEquals(hooks, Framework.hooked().size());
        assertTrue(FbaLog.recent().contains("[HD] 无手机版暂停页广告类，跳过"));
    }

    @Test
    public void job13LiveRoomAdResources() throws Throwable {
        Method intercept = b.class.getMethod("shouldInterceptRequest", WebView.class, WebResourceRequest.class);
        WebView view = new WebView(app);
        String ad = "https://i0.hdslb.com/bfs/live/ad/banner.PNG?v=.js";
        List<String> pass = List.of("https://s1.hdslb.com/bfs/live/ad/room.js",
                "https://s1.hdslb.com/bfs/live/ad/room.css", "https://api.live.bilibili.com/ad/list.json",
                "https://live.bilibili.com/live-activity/ad/banner.png");

        FbaPrefs.setBlockLive(true);
        b client = new b();
        WebResourceResponse empty = (WebResourceResponse) Framework.call(intercept, client, view, request(ad));
        assertEquals(200, empty.getStatusCode());
        assertEquals(-1, empty.getData().read());
        for (String url : pass) assertNull(Framework.call(intercept, client, view, request(url)));
        assertEquals(pass, client.requested);

        FbaPrefs.setBlockLive(false);
        client = new b();
        assertNull(Framework.call(intercept, client, view, request(ad)));
        assertEquals(List.of(ad), client.requested);
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getUrl")) return Uri.parse(url);
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    public void job10FreeDataToastPink() throws Throwable {
        DexKitHelper kit = new DexKitHelper(System.getProperty("host.apk"));
        Class<?> service = Class.forName(kit.NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME);
        Method show = service.getMethod(kit.NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME, ContinuationImpl.class);
        ContinuationImpl continuation = new ContinuationImpl(null) {
            @Override
            protected Object invokeSuspend(Object result) {
                return result;
            }
        };
        Object toastService = service.getConstructor(Context.class).newInstance(app);
        assertSame(Unit.INSTANCE, Framework.call(show, toastService, continuation));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
