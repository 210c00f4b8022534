// Host app stand-in: tv.danmaku.bili.splash.ad.core.SplashManager, which builds the commercial splash page for a cached order (pink build).
package tv.danmaku.bili.splash.ad.core;

import tv.danmaku.bili.splash.ad.model.SplashOrder;
import tv.danmaku.bili.splash.ad.page.BaseSplash;

public final class SplashManager {
    private SplashManager() {
    }

    /** The page that shows the order. */
    public static BaseSplash b(SplashOrder order) {
        BaseSplash page = new BaseSplash();
        page.order = order;
        return page;
    }
}
