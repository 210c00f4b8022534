// Host app stand-in: tv.danmaku.bili.ui.splash.ad.page.x, which builds the page for a cached commercial splash (HD build, name obfuscated).
package tv.danmaku.bili.ui.splash.ad.page;

import tv.danmaku.bili.ui.splash.ad.model.Splash;

public final class x {
    private x() {
    }

    /** The page that shows the splash. */
    public static BaseSplash a(Splash splash) {
        BaseSplash page = new BaseSplash();
        page.splash = splash;
        return page;
    }
}
