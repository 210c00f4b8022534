// Host app stand-in: tv.danmaku.bili.ui.splash.MainSplashHelper, which decides whether a cached splash gets a page (HD build).
package tv.danmaku.bili.ui.splash;

import androidx.fragment.app.Fragment;

import tv.danmaku.bili.ui.splash.ad.model.Splash;
import tv.danmaku.bili.ui.splash.ad.page.x;

public final class MainSplashHelper {
    private MainSplashHelper() {
    }

    /** The splash fragment to show, or null when the splash may not be shown now. */
    public static Fragment c(Splash splash, boolean showable) {
        return showable ? x.a(splash) : null;
    }
}
